/*
 * Renders the lesson's compare step: a scrolling list with one item per sentence, above a fixed
 * dock bar whose buttons record, play back the user's recording, play the native sentence and
 * start an assessment. Each piece of state lives in a remembered holder. The helpers and the item
 * slot receive the holders themselves rather than their read values. When the phase becomes 2, an
 * auto-play job runs the sentence pairs in turn. Every manual playback cancels that job first. The
 * score panel is shown from the dialog holder, which assessCurrent receives, and closing the panel
 * sets it back to null.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.ui.theme.TingSize
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun ComparePhase(model: LessonModel, appState: AppState) {
    val scope = rememberCoroutineScope()
    // The selected sentence index. Helpers and list items write it through the holder, and `index`
    // reads it here so this composable recomposes when it changes.
    val indexState = remember { mutableStateOf(0) }
    val index by indexState
    val recordingState = remember { mutableStateOf(false) }
    val recording by recordingState
    val deadlineState = remember { mutableStateOf(0L) }
    val recordDeadline by deadlineState
    val assessingState = remember { mutableStateOf(false) }
    val assessing by assessingState
    val autoJob = remember { mutableStateOf<Job?>(null) }
    val recJob = remember { mutableStateOf<Job?>(null) }
    val dialogState = remember { mutableStateOf<AssessDialogState?>(null) }
    var assessDialog by dialogState
    // A null entry means the current sentence has no recording yet. That one fact drives the
    // record label, the playback button and whether assessment is enabled.
    val mineFile = model.recordings[index]
    val hasRecording = mineFile != null
    val minePlaying = model.audio.isManualFilePlaying(mineFile)
    // These local wrappers bind the remembered holders so click handlers can call them with no
    // arguments. The inner calls pass arguments, so they resolve to the same-named top-level
    // functions rather than recursing.
    fun cancelAuto() = cancelAuto(model, autoJob)
    fun toggleRec() = toggleRec(scope, recordingState, model, autoJob, deadlineState, recJob, indexState)
    fun assessCurrent() = assessCurrent(model, appState, recordingState, assessingState, autoJob, indexState, scope, dialogState)

    // 录音期间每秒刷新一次倒计时。
    var tick by remember { mutableStateOf(0) }
    // The effect is keyed on `recording`, so it restarts when recording starts or stops. Once
    // recording is false the loop exits, and `tick` stops advancing.
    LaunchedEffect(recording) {
        while (recording) {
            delay(1000)
            tick++
        }
    }
    // 进入本段：从第一句起依次播放「原版 → 我的录音」。
    LaunchedEffect(model.phase) {
        if (model.phase == 2) {
            cancelAuto()
            // Launching in the effect's scope ties the job to this phase. It is cancelled if the
            // phase changes or the screen leaves composition. The earlier cancelAuto stops any
            // previous run first.
            autoJob.value = launch { playAllPairs(model, indexState) }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // Reading `tick` here makes this content recompose every second. Without it, the countdown
        // label would not refresh, because `recordDeadline` stays the same while recording.
        tick
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = TingSize.pageGutter, end = TingSize.pageGutter, top = 16.dp, bottom = 12.dp),
        ) {
            item(content = ComposableSingletonsLessonScreen.phase2Header)
            // Adds one list item for each sentence in the lesson detail, in order.
            items(model.detail.sentences.size) { i ->
                with(ComparePhaseItemsIndexedSlot(model.detail.sentences, model, scope, indexState, recordingState, autoJob)) { Item(i) }
            }
        }
        // 固定底栏：常用动作直达。
        DockBar {
            // 录音：区分态（普通/录音中）；录音中显示倒计时。
            DockButton(
                text = if (recording) countdown(recordDeadline) else if (hasRecording) "重录" else "录音",
                modifier = Modifier.weight(1f),
                style = if (recording) DockStyle.Rec else DockStyle.Primary,
                enabled = !assessing,
                onClick = { toggleRec() },
            )
            // 单键切换播放/停止「我的录音」。
            DockButton(
                text = mineButtonTitle(minePlaying),
                modifier = Modifier.weight(1f),
                enabled = hasRecording && !recording,
                onClick = {
                    if (minePlaying) {
                        model.audio.stopAll()
                    } else {
                        // Stops the auto-play sequence first so it does not take over again after
                        // this manual playback.
                        cancelAuto()
                        if (mineFile != null) {
                            model.audio.playFile(mineFile, true)
                        }
                    }
                },
            )
            // 原音整句：单键切换播放/停止。
            DockButton(
                text = origButtonTitle(model.audio.oneShotState),
                modifier = Modifier.weight(1f),
                enabled = !recording,
                loading = model.audio.oneShotState == "loading",
                onClick = {
                    if (model.audio.oneShotState == "playing") {
                        model.audio.stopAll()
                    } else {
                        cancelAuto()
                        // If no native URL exists for this index, the click does nothing.
                        val url = model.nativeSentenceUrl(index)
                        if (url != null) {
                            model.audio.playOneShot(url, true)
                        }
                    }
                },
            )

            // 测本句：主按钮态（评测中显示转圈）。
            DockButton(
                text = if (assessing) "测评中" else "测本句",
                modifier = Modifier.weight(1f),
                style = DockStyle.Primary,
                enabled = hasRecording && !recording && !assessing,
                loading = assessing,
                onClick = { assessCurrent() },
            )
        }
    }

    // 评测结果面板：可回放本句录音与原音，关闭时清空结果。
    LessonScorePanel(
        state = assessDialog,
        onDismiss = { assessDialog = null },
        onPlayMine = {
            val file = model.recordings[index]
            if (file != null) {
                // Works as a toggle on the same file: the first press plays it and the second
                // stops it.
                if (model.audio.isManualFilePlaying(file)) {
                    model.audio.stopAll()
                } else {
                    model.audio.playFile(file, true)
                }
            }
        },
        onPlayOriginal = {
            val url = model.nativeSentenceUrl(index)
            if (url != null) {
                // Unlike the dock button, this always starts the original audio rather than
                // toggling it off.
                model.audio.playOneShot(url, true)
            }
        },
        onClose = { assessDialog = null },
    )
}
