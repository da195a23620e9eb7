package com.talvitro.tingseek.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 整段挑战跟读：底栏单一录制按钮，最长可录 300 秒；录制中按钮原位计时，有测评结果时显示测评弹窗。 */
@Composable
@Suppress("AssignedValueIsNeverRead")
fun ChallengePhase(model: LessonModel, state: AppState) {
    val scope = rememberCoroutineScope()
    // Each pair is a display label and a rate; pctIndex picks one, and 0 selects "100%" with rate
    // 1.0.
    val percents = listOf("100%" to 1.0, "70%" to 0.7, "40%" to 0.4, "0%" to 0.0)
    var pctIndex by remember { mutableStateOf(0) }
    val rate = percents[pctIndex].second
    val words = remember { mutableStateMapOf<Any, Any>() }

    // 录制状态
    var isRec by remember { mutableStateOf(false) }
    var elapsedMs by remember { mutableStateOf(0L) }
    var elapsedSignal by remember { mutableStateOf(0) }
    var recTarget by remember { mutableStateOf<RecordTarget?>(null) }
    var confirmDel by remember { mutableStateOf(false) }

    // 测评弹窗状态
    var assessState by remember { mutableStateOf<AssessDialogState?>(null) }

    // 计时：录制期间每秒+1
    LaunchedEffect(isRec) {
        // Because the effect restarts whenever isRec changes, setting isRec to false cancels the
        // loop at its next delay, and a fresh recording starts a new loop.
        while (isRec) {
            elapsedSignal++
            delay(1000)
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
            buildLessonList(
                model = model,
                pctIndex = pctIndex,
                percents = percents,
                pctState = { pctIndex = it },
                words = words,
                rate = rate,
                isShadowVariant = false,
                state = null,
                isChallenge = true,
                scope = this
            )
        }
        // 底栏：有限状态机一行
        val hasLearned = model.learnedFile != null
        val recFile = model.learnedFile
        val recPlaying = model.audio.isManualFilePlaying(recFile)
        // Reading elapsedSignal in this scope subscribes the bottom bar to the one-second ticker,
        // so it recomposes each second during recording and recPlaying is sampled again.
        elapsedSignal // 每秒读一次，强制刷新
        val tit = when {
            isRec -> "正在录制，最长可录 300 秒"
            hasLearned -> "可回听整段录音，或重录后进行测评"
            else -> "准备好后开始录制整段跟读"
        }
        val titColor =
            if (isRec) Ting.low else Ting.text
        DockBar(
            title = "整段挑战录音",
            title2 = tit,
            titleColor = titColor
        ) {
            when {
                // 录制中：按钮原位翻成计时（点它停止）
                isRec -> IconBtn(
                    "停止 ${formatDuration(elapsedMs)} ▪",
                    Ting.highDim,
                    enabled = true,
                    bg = Ting.challengeGhostBg
                ) {
                    // Clearing recTarget along with isRec ends the recording request, so the bar
                    // falls back to replay or start based on model.learnedFile.
                    isRec = false
                    recTarget = null
                }

                hasLearned -> {
                    IconBtn(
                        if (recPlaying) "■" else "▶",
                        Ting.highDim,
                        enabled = true,
                        bg = Ting.ghostBg
                    ) {
                        // recPlaying was read during composition, so a tap acts on the state shown
                        // at that moment: stop if it was playing, otherwise play.
                        scope.launch {
                            if (recPlaying) model.audio.stopManual() else model.audio.playFile(
                                recFile!!
                            ) // 可播放已录跟读音频供回顾
                        }
                    }
                    BqButton("删除", Ting.ghostText, true, Ting.ghostBg, Ting.red) {
                        // Deletion only raises a confirmation flag here; the file itself is left
                        // untouched.
                        confirmDel = true
                    }
                    BqButton("重录", Ting.ghostText, true, Ting.ghostBg) { recTarget = RecordTarget.Challenge }
                    Spacer(Modifier.weight(1f))
                    BqButton("提交测评", Ting.primaryFg, true, Ting.primaryBg) {
                        scope.launch {
                            // If the recording was deleted while this coroutine waited to run,
                            // nothing is submitted and assessState stays as it was.
                            val file = model.learnedFile ?: return@launch
                            // The loading state is shown first so the dialog opens at once; the
                            // next line replaces it with whatever autoAssess returns.
                            assessState = AssessDialogState(loading = true, hasRealResult = false)
                            assessState = model.autoAssess(file)
                        }
                    }
                }

                else -> BqButton(
                    "开始录制",
                    Ting.challengeGhostText,
                    true,
                    Ting.challengeGhostBg
                ) {
                    // Recording starts when recTarget is set; the same value is used by the
                    // re-record button.
                    recTarget = RecordTarget.Challenge
                }
            }
        }
    }
    // 测评弹窗
    assessState?.let { data ->
        BackHandler { assessState = null }
        AssessResultDialog(
            data = data,
            onRetry = {
                model.learnedFile?.deleteWithTranscript()
                model.clearChallengeRecordingPathForSession()
            },
            recordFile = model.learnedFile,
            onSubmit = {
                scope.launch {
                    // The resubmission result is not stored in assessState here, so the dialog
                    // only changes if AssessResultDialog or the model updates it.
                    val file = model.learnedFile ?: return@launch
                    model.autoAssess(file)
                }
            },
            onAccept = {
                model.clearChallengeRecordingPathForSession()
                assessState = assessState?.copy(accepted = true)
            },
            audio = model.audio,
            onClose = { assessState = null },
        )
    }
}
