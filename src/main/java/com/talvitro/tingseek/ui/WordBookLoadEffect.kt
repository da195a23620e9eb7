/*
 * Fetches the word book into shared Compose state. It sets loading while the request runs and
 * clears the old error first. wordBookLoadEffect only delegates to loadWordBook.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState
import com.talvitro.tingseek.net.ApiClient
import kotlinx.coroutines.CancellationException

import com.talvitro.tingseek.net.WordBookItem

/** 拉取生词本：刷新列表，选中的课程已没有生词时取消筛选；失败时记下错误并提示。 */
suspend fun loadWordBook(
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    allItems: MutableState<List<WordBookItem>>,
    selectedLessonId: MutableState<String?>,
) {
    loading.value = true
    loadError.value = null
    runCatching { ApiClient.wordBook().items }
        .onSuccess { items ->
            allItems.value = items
            // Example: if lesson "L2" is selected and no returned item has lessonId "L2", the
            // filter is reset to null.
            selectedLessonId.value?.let { id -> if (items.none { it.lessonId == id }) selectedLessonId.value = null }
        }
        .onFailure {
            // Cancellation is rethrown rather than shown as an error, so loading is not set back
            // to false.
            if (it is CancellationException) throw it
            // A null exception message falls back to the default network hint.
            loadError.value = it.message ?: "加载失败，请检查网络后重试"
            Toaster.show(loadError.value ?: "加载失败")
        }
    loading.value = false
}

/** 拉取生词本。 */
suspend fun wordBookLoadEffect(
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    allItems: MutableState<List<WordBookItem>>,
    selectedLessonId: MutableState<String?>,
) {
    loadWordBook(loading, loadError, allItems, selectedLessonId)
}
