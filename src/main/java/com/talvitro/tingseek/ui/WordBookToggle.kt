/*
 * Adds a word to the word book or removes it, depending on the current value of isSaved. Compose
 * state holders carry the progress. saving is set for the whole call. The add path waits for
 * loading to clear before it reads general and phonetic. Results from ApiClient update isSaved and
 * savedItemId, and a Toaster message reports the outcome.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.net.WordEntry
import kotlinx.coroutines.delay

/**
 * 生词本切换：
 * - 未收藏：加入生词本
 * - 已收藏：从生词本移除
 * - 全程 saving 防抖；Toaster 反馈成功 / 失败
 */
suspend fun toggleWordBook(
    lessonId: String?,
    lessonEntry: WordEntry?,
    saving: MutableState<Boolean>,
    isSaved: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    savedItemId: MutableState<Int?>,
    general: MutableState<String>,
    word: String,
    phonetic: MutableState<String>,
) {
    saving.value = true
    if (!isSaved.value) {
        // 等释义加载完成后再加入
        while (loading.value) delay(50)
    }
    if (!isSaved.value) {
        if (lessonId.isNullOrEmpty()) {
            Toaster.show("缺少来源课程，暂时无法加入生词本")
            // Early returns must reset saving themselves, because they skip the final reset.
            saving.value = false; return
        }
        // If the lookup text starts with the failure prefix, the lesson entry's meaning is sent
        // instead, or an empty string when lessonEntry is null.
        val text = if (general.value.startsWith("释义查询失败")) lessonEntry?.meaning ?: "" else general.value
        runCatching { ApiClient.addToWordBook(word, phonetic.value, text, lessonId) }
            .onSuccess { r -> isSaved.value = r.saved; savedItemId.value = r.item?.id; Toaster.show("已加入生词本") }
            .onFailure { e -> Toaster.show(e.message ?: "加入生词本失败，请稍后重试") }
    } else {
        val id = savedItemId.value ?: run {
            Toaster.show("生词状态异常，请关闭后重试")
            saving.value = false; return
        }
        runCatching { ApiClient.deleteWordBookItem(id) }
            .onSuccess { r -> if (r.ok) { isSaved.value = false; savedItemId.value = null; Toaster.show("已从生词本移除") } }
            .onFailure { e -> Toaster.show(e.message ?: "移除失败，请稍后重试") }
    }
    // Runs after both success and failure, because runCatching absorbs the exception.
    saving.value = false
}
