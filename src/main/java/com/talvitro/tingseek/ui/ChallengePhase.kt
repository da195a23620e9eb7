/*
 * Renders the whole-passage challenge step: a scrolling list of the lesson's sentences shown at a
 * hide ratio chosen from four percentages, above a dock bar for recording. All recording and
 * dialog state lives in remembered MutableState holders created here and handed to
 * ChallengePhaseDockBar, which can change them. While recording is true, a one-second ticker bumps
 * a counter that the bottom bar reads, so its hint redraws. When assessDialog holds a value, a
 * score panel is drawn over the screen, and a back press closes it the same way as dismiss.
 */
package com.talvitro.tingseek.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingSize
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 整段挑战跟读：底栏单一录制按钮，最长可录 300 秒；录制中按钮原位计时，有测评结果时显示测评弹窗。 */
@Composable
fun ChallengePhase(model: LessonModel, state: AppState) {
    val scope = rememberCoroutineScope()
    // Index 0 is the default, so the list opens at "100%" with rate 1.0. Rate is recomputed from
    // pctIndex on every recomposition and passed to each sentence item.
    val percents = listOf("100%" to 1.0, "70%" to 0.7, "40%" to 0.4, "0%" to 0.0)
    val pctIndex = remember { mutableStateOf(0) }
    val rate = percents[pctIndex.value].second
    // 已点开的空格，键为 "句序-词序"；换比例时清空。
    val revealed = remember { mutableStateMapOf<String, Boolean>() }

    // 录制状态
    val recording = remember { mutableStateOf(false) }
    val deadline = remember { mutableStateOf(0L) }
    val recJob = remember { mutableStateOf<Job?>(null) }
    val assessing = remember { mutableStateOf(false) }
    // 测评弹窗状态
    val assessDialog = remember { mutableStateOf<AssessDialogState?>(null) }
    var elapsedSignal by remember { mutableStateOf(0) }

    // 计时：录制期间每秒+1
    LaunchedEffect(recording.value) {
        // The effect is keyed on recording.value, so flipping it restarts the effect. When
        // recording becomes false, the new run skips the loop and the counter stops.
        while (recording.value) {
            delay(1000)
            elapsedSignal++
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(
                start = TingSize.pageGutter,
                top = 16.dp,
                end = TingSize.pageGutter,
                bottom = 12.dp
            ),
        ) {
            item(content = ComposableSingletonsLessonScreen.phase3Header)
            item { challengePhaseItem(pctIndex, percents, revealed) }
            val sentences = model.detail.sentences
            items(sentences.size, contentType = ChallengePhaseItemContentType(sentences)) { i ->
                ChallengePhaseItemContent(sentences, rate, revealed)(this, i)
            }
        }
        // 底栏
        val recFile = model.learnedFile
        // Reading elapsedSignal in this scope subscribes the bottom bar to the one-second ticker,
        // so it recomposes each second during recording.
        elapsedSignal // 每秒读一次，强制刷新
        // Recording is checked first, so the hint for a saved take appears only while idle.
        val tit = when {
            recording.value -> "正在录制，最长可录 300 秒"
            recFile != null -> "可回听整段录音，或重录后进行测评"
            else -> "准备好后开始录制整段跟读"
        }
        DockBar(
            title = "整段挑战录音",
            hint = tit,
            tint = if (recording.value) Ting.low else Ting.text,
        ) {
            // The holders themselves are passed, not their values, so the dock bar reads and
            // writes the same state this screen observes.
            ChallengePhaseDockBar(
                recFile != null, scope, model, model.audio.isManualFilePlaying(recFile), recFile, state,
                recording, deadline, assessing, recJob, assessDialog,
            )
        }
    }
    // 测评弹窗
    assessDialog.value?.let { data ->
        BackHandler { assessDialog.closeAssess() }
        // Dismiss only closes the panel, while onClose goes through finishAndPlayNext. Replaying
        // the original runs in this screen's coroutine scope.
        LessonScorePanel(
            state = data,
            onDismiss = { assessDialog.closeAssess() },
            onPlayMine = { playLearnedFile(model) },
            onPlayOriginal = { scope.launch { ChallengeScorePanelPlayAll(model)() } },
            onClose = { assessDialog.finishAndPlayNext(model) },
        )
    }
}
