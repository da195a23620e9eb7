/*
 * Shows the first lesson phase: a sentence list under a header, above a dock bar where the user
 * can record a baseline clip or go on to the next phase. On entry with phase 0, an effect plays
 * the intro audio once. If no button has been pressed, it sets phase to 1 ten seconds after
 * playback returns. A recording counts as started only when the recorder reports success, and a
 * 300-second job is then scheduled to stop it. Both the stop button and that job call
 * introPhaseStopRec, which shares the job and recording states with this composable.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.store.RecKind
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingSize
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun IntroPhase(model: LessonModel, onWord: (String, String) -> Unit) {
    val scope = rememberCoroutineScope()
    // These two are kept as state holders, not only as delegated vars, so introPhaseStopRec can
    // change them from outside the composable.
    val recordingState = remember { mutableStateOf(false) }
    var recording by recordingState
    var recStartedAt by remember { mutableStateOf(0L) }
    var interrupted by remember { mutableStateOf(false) }
    var tick by remember { mutableStateOf(0) }
    val recJobState = remember { mutableStateOf<Job?>(null) }
    var recJob by recJobState

    // 录音期间每秒计数一次
    LaunchedEffect(recording) {
        // The loop reads the state on each pass, so it ends as soon as recording turns false.
        while (recording) {
            tick += 1
            delay(1000)
        }
    }

    // 进入页面自动播放一遍介绍音频，播完 10 秒内无操作则进入下一阶段
    LaunchedEffect(model.phase) {
        // The effect restarts on every phase change, but only phase 0 plays the audio.
        if (model.phase != 0) return@LaunchedEffect
        interrupted = false
        val url = model.introUrl ?: return@LaunchedEffect
        model.audio.playUrlToEnd(url)
        // Both buttons set interrupted. Checking it after playback and again after the delay stops
        // an earlier press from being overridden by the automatic switch.
        if (!interrupted && model.phase == 0) {
            delay(10_000)
            if (!interrupted && model.phase == 0) {
                model.audio.stopAll()
                model.phase = 1
            }
        }
    }

    // 停止录音并保存为基准音
    fun stopRec() = introPhaseStopRec(model, recJobState, recordingState)

    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(
                start = TingSize.pageGutter,
                end = TingSize.pageGutter,
                top = 16.dp,
                bottom = 12.dp
            )
        ) {
            item(content = ComposableSingletonsLessonScreen.phase0Header)
            items(model.detail.sentences.size) { i -> with(IntroPhaseItemsSlot(model.detail.sentences, onWord)) { Item(i) } }
        }

        // 读取计数，使录音期间每秒重组一次
        tick

        DockBar(
            title = "介绍页基准录音",
            hint = when {
                // The recording case is checked first, so an existing baseline only changes the
                // hint while idle.
                recording -> "正在录音，最长可录 300 秒"
                model.baselineFile != null -> "已录制基准音，可重录后进入「精听」阶段"
                else -> "可先录一段基准音，再进入「精听」阶段"
            },
            tint = if (recording) Ting.low else Ting.text
        ) {
            if (recording) {
                TextButton(onClick = { stopRec() }) { Text("停止录音") }
            } else {
                TextButton(onClick = {
                    interrupted = true
                    model.audio.stopAll()
                    recStartedAt = System.currentTimeMillis()
                    scope.launch {
                        // Recording state and the timer start only once the recorder runs.
                        if (model.audio.startRecording()) {
                            recording = true
                            // The job is stored so that a manual stop can cancel it before the
                            // 300-second limit fires.
                            recJob = scope.launch {
                                delay(300_000)
                                stopRec()
                            }
                        }
                    }
                }) { Text("录基准音") }
            }
            TextButton(onClick = {
                interrupted = true
                model.audio.stopAll()
                model.phase = 1
            }) { Text("进入精听") }
        }
    }
}

/** 停止基准录音并保存；过短的不保存。计时任务一并取消。 */
internal fun introPhaseStopRec(model: LessonModel, recJob: MutableState<Job?>, recording: MutableState<Boolean>) {
    // Cancelling first keeps the pending timer from calling stop a second time after a manual
    // stop.
    recJob.value?.cancel()
    // Saved sets baselineFile, which switches the idle hint. TooShort only shows a toast, and any
    // other result is ignored.
    when (val r = model.persist(model.audio.stopRecording(), RecKind.Baseline)) {
        is LessonModel.SaveResult.Saved -> {
            model.baselineFile = r.f
            Toaster.show("基准音已录制")
        }
        LessonModel.SaveResult.TooShort -> Toaster.show("录音时间过短，暂不保存")
        else -> {}
    }
    // This is reached for every save result, which ends the tick loop and brings back the record
    // button.
    recording.value = false
}
