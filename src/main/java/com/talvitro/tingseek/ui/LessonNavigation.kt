/*
 * Runs a lesson's phase flow. A pager page index picks the phase composable to show, and the
 * helper functions move model.phase forward or back. Audio is stopped before every phase change.
 * Leaving stops audio, refreshes high scores and then calls onBack. Finishing also submits the
 * elapsed seconds through state.markComplete and shows the result in a toast. A tapped word is
 * resolved to a dictionary entry and written into the shared wordCard state.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.net.WordEntry
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.store.LessonOnboarding
import com.talvitro.tingseek.store.PrefsConsentStore
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import kotlin.math.ceil
import kotlin.math.max

/** 退出加载：先标记为正在退出，再执行回调。 */
private fun quitLoading(onQuit: () -> Unit, quitting: MutableState<Boolean>) {
    // The flag is set before onQuit runs, so it is already true while the callback executes.
    quitting.value = true
    onQuit()
}

/** 点击词卡：找到对应词条，连同所在句子一起打开词卡。 */
internal fun openWordCard(
    model: LessonModel,
    wordCard: MutableState<Triple<String, String, WordEntry?>?>,
    word: String,
    sentence: String,
) {
    val dict = model.detail.wordDict
    // 先按归一化词形精确匹配词条，找不到再按关键词集合匹配。
    val target = normalizeWord(word)
    // The first key in dictionary iteration order wins. An exact match on the normalized form is
    // tried first, and the keyword-set match is used only when that fails.
    val matched = (dict?.keys?.firstOrNull { normalizeWord(it) == target }
        ?: dict?.keys?.firstOrNull { keywordWordSet(listOf(it)).contains(target) })
    // With no match, the raw tapped word becomes the card key and the entry is null, so the card
    // still opens without dictionary data.
    val key = matched ?: word
    val entry = if (matched != null) dict?.get(matched) else null
    wordCard.value = Triple(key, sentence, entry)
}

/** 结束课程：停止音频、提交完成记录并返回。 */
private fun completeLesson(model: LessonModel, state: AppState, onBack: () -> Unit) {
    model.audio.stopAll()
    // Integer division truncates the result; for example, 125,900 ms since startedAt gives 125
    // seconds.
    val elapsed = ((System.currentTimeMillis() - model.startedAt) / 1000L).toInt()
    state.markComplete(model.detail.id, elapsed) { ok ->
        val isCustom = model.detail.id.startsWith("custom_")
        val msg = if (ok) {
            if (isCustom) "课程已完成" else "已完成打卡 🎉"
        } else {
            if (isCustom) "课程完成失败，请检查网络" else "打卡失败，请检查网络"
        }
        Toaster.show(msg)
    }
    // 刷新高分记录。
    state.refreshHighScores()
    onBack()
}

/** 离开课程：停止音频、刷新高分记录并返回。 */
private fun back(model: LessonModel, state: AppState, onBack: () -> Unit) {
    model.audio.stopAll()
    state.refreshHighScores()
    onBack()
}

/** 进入下一阶段（已是最后阶段时不动）。 */
private fun goNext(model: LessonModel) {
    // With PHASES.size of 5, phase 4 is already the last one and stays 4.
    if (model.phase < PHASES.size - 1) {
        model.audio.stopAll()
        model.phase = model.phase + 1
    }
}

/** 回到上一阶段；处于第一阶段时直接离开课程。 */
private fun goPrev(model: LessonModel, state: AppState, onBack: () -> Unit) {
    if (model.phase == 0) {
        back(model, state, onBack)
        return
    }
    model.audio.stopAll()
    model.phase = model.phase - 1
}

/** 分页内容：按页码渲染对应阶段。 */
@Composable
internal fun PagerScope.lessonPage(
    model: LessonModel,
    state: AppState,
    onBack: () -> Unit,
    wordCard: MutableState<Triple<String, String, com.talvitro.tingseek.net.WordEntry?>?>,
    page: Int,
) {
    when (page) {
        0 -> {
            // Keying remember on model keeps the same lambda across recompositions until the model
            // changes.
            val openW = remember(model) { { w: String, s: String -> openWordCard(model, wordCard, w, s) } }
            IntroPhase(model, openW)
        }

        1 -> {
            val openW = remember(model) { { w: String, s: String -> openWordCard(model, wordCard, w, s) } }
            MumblePhase(model, openW)
        }

        2 -> ComparePhase(model, state)
        3 -> ChallengePhase(model, state)
        else -> {
            val onFinish = remember(model, state, onBack) {
                { completeLesson(model, state, onBack) }
            }
            val onTryAgain = remember(model) {
                {
                    model.audio.stopAll()
                    // Trying again returns to phase 1, not phase 0.
                    model.phase = 1
                }
            }
            FinishPhase(model, state, onFinish, onTryAgain)
        }
    }
}

/** 关闭新手引导并记为已读。 */
private fun dismissOnboarding(store: PrefsConsentStore, showOnboarding: MutableState<Boolean>) {
    LessonOnboarding.markSeen(store)
    showOnboarding.value = false
}

/** 阶段标题。 */
@Composable
internal fun PhaseHeader(phase: Int, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth()) {
        // phase must be a valid index into PHASES; the second element of that pair is the title
        // text.
        Text(PHASES[phase].second, color = Ting.text2, fontSize = TingFont.callout)
    }
}

internal fun Modifier.sentenceSlot(): Modifier =
    this.padding(horizontal = 4.dp).padding(bottom = 40.dp)

/** 距截止时间剩余的秒数（向上取整，不小于 0）。 */
internal fun countdown(deadline: Long): String =
    "${max(0, ceil((deadline - System.currentTimeMillis()) / 1000.0).toInt())}秒"
