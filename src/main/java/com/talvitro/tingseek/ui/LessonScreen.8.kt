package com.talvitro.tingseek.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.audio.WavPcm
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.store.DataConsent
import com.talvitro.tingseek.store.RecKind
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal fun readIntState(state: MutableState<Int>): Int = state.value

internal fun writeIntState(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readBoolState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLongState(state: MutableState<Long>): Long = state.value

private fun writeLongState(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readIntValue(state: MutableState<Int>): Int = state.value

private fun writeIntValue(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readRecJob(state: MutableState<Job?>): Job? = state.value

private fun writeRecJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

private fun readAutoJob(state: MutableState<Job?>): Job? = state.value

private fun writeAutoJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

private fun readAssessBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun writeAssessBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAssessDialog(state: MutableState<AssessDialogState?>): AssessDialogState? = state.value

/**
 * Cancels the current playback chain and clears its handle, then stops all audio so nothing
 * started by the cancelled chain keeps sounding.
 */
private fun cancelAuto(model: LessonModel, state: MutableState<Job?>) {
    val j = readAutoJob(state)
    j?.cancel()
    writeAutoJob(state, null)
    model.audio.stopAll()
}

/**
 * Plays the native audio of sentence [i] and then the user's recording of it,
 * each to its end. Returns false once the coroutine is cancelled or the lesson
 * has left the compare phase.
 */
internal suspend fun playPair(model: LessonModel, state: MutableState<Int>, i: Int): Boolean {
    // phase 2 is the compare phase
    suspend fun alive() = coroutineContext.isActive && model.phase == 2
    // Liveness is checked before and after each playback step, so cancellation or leaving the
    // compare phase ends the chain at the next step.
    if (!alive()) return false
    // Highlights sentence i before its audio starts.
    writeIntState(state, i)
    // A sentence without a native URL, or without a recording, skips that step and does not fail.
    model.nativeSentenceUrl(i)?.let { model.audio.playUrlToEnd(it) }
    if (!alive()) return false
    model.recordings[i]?.let { model.audio.playFileToEnd(it) }
    if (!alive()) return false
    return true
}

internal fun playSentence(
    scope: CoroutineScope, recording: MutableState<Boolean>,
    model: LessonModel, autoJob: MutableState<Job?>,
    activeIndex: MutableState<Int>, i: Int,
) {
    // Playback is refused while recording so the microphone does not pick up the native audio.
    if (readBoolState(recording)) {
        Toaster.show("请先停止当前录音")
        return
    }
    // Only one playback chain runs at a time: the previous one is cancelled before the new job is
    // stored.
    cancelAuto(model, autoJob)
    // The index is written before launching so the highlight moves at once, even if the coroutine
    // starts later.
    writeIntState(activeIndex, i)
    val job = scope.launch { playPair(model, activeIndex, i) }
    writeAutoJob(autoJob, job)
}

internal fun stopRec(model: LessonModel, recJob: MutableState<Job?>,
    activeIndex: MutableState<Int>, recording: MutableState<Boolean>, recEnd: MutableState<Long>,
) {
    // The deadline ticker is cancelled first so it cannot call stopRec a second time for the same
    // recording.
    val j = readRecJob(recJob)
    j?.cancel()
    // The recording is saved under whichever sentence is active when recording stops.
    val i = readIntState(activeIndex)
    when (val r = model.persist(model.audio.stopRecording(), RecKind.Sentence(i))) {
        is LessonModel.SaveResult.Saved -> {
            model.setRecording(r.f, i)
            Toaster.show("已完成录音")
        }
        // A recording that is too short is dropped, and any earlier recording for the sentence is
        // kept.
        LessonModel.SaveResult.TooShort -> Toaster.show("录音时间过短，暂不保存")
        else -> {}
    }
    // Both flags are reset on every outcome, including a failed save, so the record button becomes
    // usable again.
    writeBoolState(recording, false)
    // Zero means no deadline is pending.
    writeLongState(recEnd, 0L)
}

private fun toggleRec(
    scope: CoroutineScope, recording: MutableState<Boolean>, model: LessonModel,
    autoJob: MutableState<Job?>, recEnd: MutableState<Long>, recJob: MutableState<Job?>,
    activeIndex: MutableState<Int>,
) {
    if (!readBoolState(recording)) {
        scope.launch {
            // The callback cancels automatic playback when recording begins. If recording does not
            // start, no state is changed.
            val started = model.audio.startRecording { cancelAuto(model, autoJob) }
            if (started) {
                writeBoolState(recording, true)
                // Hard limit of 30 s. For example, a start at t = 1 000 000 ms gives end = 1 030
                // 000 ms.
                val end = System.currentTimeMillis() + 30_000L
                writeLongState(recEnd, end)
                writeRecJob(recJob, scope.launch {
                    // Polls every 100 ms, so an automatic stop lands up to about 100 ms after the
                    // deadline. The loop also ends as soon as a manual stop clears the recording
                    // flag.
                    while (isActive && readBoolState(recording)) {
                        delay(100)
                        if (System.currentTimeMillis() >= readLongState(recEnd)) {
                            stopRec(model, recJob, activeIndex, recording, recEnd)
                            break
                        }
                    }
                })
            }
        }
    } else {
        // Manual stop path: any playback is silenced before the recording is saved.
        cancelAuto(model, autoJob)
        stopRec(model, recJob, activeIndex, recording, recEnd)
    }
}

/**
 * Assess the recording of the currently active sentence. At most one
 * assessment runs at a time, and [state.consent] makes sure the voice data
 * policy is agreed before any upload.
 */
private fun assessCurrent(
    model: LessonModel,
    state: AppState,
    recording: MutableState<Boolean>,
    assessBusy: MutableState<Boolean>,
    autoJob: MutableState<Job?>,
    activeIndex: MutableState<Int>,
    scope: CoroutineScope,
    assessDialog: MutableState<AssessDialogState?>,
) {
    // The guards run from cheapest to most costly. The audio file is decoded only after the busy
    // and recording checks pass.
    if (readBoolState(recording)) {
        Toaster.show("请先停止当前录音")
        return
    }
    if (readAssessBusy(assessBusy)) return
    cancelAuto(model, autoJob)
    val i = readIntState(activeIndex)
    val s = model.detail.sentences[i]
    val file = model.recordings[i]
    if (file == null) {
        Toaster.show("请先点击「录音」进行录音")
        return
    }
    // The PCM is checked before the consent prompt, so an invalid file is rejected without asking
    // for consent.
    val recPcm = WavPcm.base64Pcm(file)
    if (recPcm == null) {
        Toaster.show("录音无效或过短，请点「录音」重新录制后再测评")
        return
    }
    // The busy flag is set only once consent is given. Declining leaves the assess button enabled.
    state.consent.require(DataConsent.Kind.VOICE) {
        writeAssessBusy(assessBusy, true)
        scope.launch {
            state.reviewr.runTask("assess", "测评中") {
                // The recording is read again inside the task and passed along with the PCM
                // captured above.
                TaskResult.Ok(model.assessSentence(s, recPcm, model.recordings[i]))
            }.let { res ->
                val dlg = when (res) {
                    is TaskResult.Ok -> AssessDialogState.Review(i, res.value)
                    is TaskResult.Err -> AssessDialogState.Failed(userMessage(res.code, res.detail))
                }
                // Busy is cleared before the dialog is shown, on both success and failure.
                writeAssessBusy(assessBusy, false)
                assessDialog.value = dlg
            }
        }
    }
}

@Composable
private fun LessonBody(
    model: LessonModel,
    state: AppState,
    playRate: MutableState<Float>,
    listenCount: MutableState<Int>,
    recording: MutableState<Boolean>,
    recEndAt: MutableState<Long>,
    recJob: MutableState<Job?>,
    autoJob: MutableState<Job?>,
    activeIndex: MutableState<Int>,
    assessBusy: MutableState<Boolean>,
    paused: MutableState<Boolean>,
) {
    val scope = rememberCoroutineScope()
    val assessDialog = remember { mutableStateOf<AssessDialogState?>(null) }
    Column(Modifier.fillMaxSize()) {
        // The top bar is hidden on the finished screen.
        if (model.phase != LessonModel.PHASE_DONE) {
            TopBar(
                title = when (model.phase) {
                    LessonModel.PHASE_LISTEN -> "听力练习：${model.openCorpus.name}"
                    LessonModel.PHASE_COMPARE -> "跟读模式：${model.openCorpus.name}"
                    else -> model.openCorpus.name
                },
                onBack = { model.finishLearning() },
                actionIcon = Icons.Filled.Close,
                actionDesc = "关闭",
                onAction = { model.finishLearning() },
            )
        }
        // The body takes all remaining height and consumes the navigation-bar insets, so the dock
        // below does not pad for them twice.
        Box(Modifier.weight(1f).consumeWindowInsets(WindowInsets.navigationBars)) {
            if (model.phase == LessonModel.PHASE_DONE) {
                FinishedCard(model, readBoolState(recording), paused)
            } else {
                LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
                    item { CompareTip() }
                    val sentences = model.detail.sentences
                    itemsIndexed(sentences) { idx, sentence ->
                        SentenceRow(sentence, active = idx == readIntState(activeIndex)) {
                            playSentence(scope, recording, model, autoJob, activeIndex, idx)
                        }
                    }
                }
            }
        }
        if (model.leaveConfirm) {
            // The dialog text is chosen in priority order: active recording, then listen phase,
            // then general leave.
            val stopping = model.phase == LessonModel.PHASE_LISTEN
            val rec = readBoolState(recording)
            AlertDialog(onDismissRequest = { model.leaveConfirm = false },
                title = { Text(if (rec) "离开并丢弃录音？" else if (stopping) "停止听力，回到选课？" else "离开当前学习？") },
                text = { Text(if (rec) "正在录音，离开将丢弃本段录音不保存。" else if (stopping) "听力练习尚未完成。" else "还没学完，进度不会保存。确定离开吗？") },
                confirmButton = { OutButton("确定离开") { model.onLeaveConfirm() } },
                dismissButton = { OkButton("继续学习") { model.leaveConfirm = false } })
        }
        if (model.phase == LessonModel.PHASE_COMPARE) {
            // The dock is shown only in the compare phase, which is also the phase that playPair
            // requires.
            StudyDock(children = {
                RoundIcon(Icons.Filled.SkipPrevious, "上一句") { playSentence(scope, recording, model, autoJob, activeIndex, readIntState(activeIndex) - 1) }
                RoundIcon(Icons.Filled.Mic, "录音", enabled = !readBoolState(recording), primary = readBoolState(recording)) { toggleRec(scope, recording, model, autoJob, recEndAt, recJob, activeIndex) }
                RoundIcon(Icons.Filled.RecordVoiceOver, if (readAssessBusy(assessBusy)) "测评中" else "测评", enabled = !readBoolState(recording) && !readAssessBusy(assessBusy) && model.recordings[readIntState(activeIndex)] != null, primary = readAssessBusy(assessBusy)) { assessCurrent(model, state, recording, assessBusy, autoJob, activeIndex, scope, assessDialog) }
                RoundIcon(Icons.Filled.PlayArrow, "播放原音", enabled = !readBoolState(recording)) {
                    // The play button toggles: when paused it resumes from the active sentence;
                    // otherwise it marks paused and silences audio.
                    if (readBoolState(paused)) {
                        paused.value = false
                        playSentence(scope, recording, model, autoJob, activeIndex, readIntState(activeIndex))
                    } else {
                        paused.value = true
                        model.audio.stopAll()
                    }
                }
                RoundIcon(Icons.Filled.SkipNext, "下一句") { playSentence(scope, recording, model, autoJob, activeIndex, readIntState(activeIndex) + 1) }
            }) {
                Text("播放：", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.labelSmall)
                // Fixed playback rates. The chosen rate is stored both in the UI state and on the
                // model.
                listOf(0.8f, 0.9f, 1.0f).forEach { r ->
                    val on = readFloatState(playRate) == r
                    // Label formatting: "0.8" stays "0.8", while "1.0" trims to "1." and then to
                    // "1".
                    Button({ playRate.value = r; model.playbackRate = r }, contentPadding = PaddingValues(0.dp), modifier = Modifier.height(42.dp).padding(horizontal = 2.dp), colors = ButtonDefaults.buttonColors(if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant, if (on) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant)) { Text("${"${r}".trimEnd('0').trimEnd('.')}倍") }
                }
                Text("最多${readIntState(listenCount)}遍：", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.labelSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The listen count is clamped to the range 1..AppState.MAX_LISTEN by the minus
                    // and plus buttons.
                    Button({ writeIntState(listenCount, (readIntState(listenCount) - 1).coerceAtLeast(1)) }, modifier = Modifier.size(44.dp), contentPadding = PaddingValues(0.dp), shape = CircleShape) { Text("-") }
                    Text("${readIntState(listenCount)}", modifier = Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Button({ writeIntState(listenCount, (readIntState(listenCount) + 1).coerceAtMost(AppState.MAX_LISTEN)) }, modifier = Modifier.size(44.dp), contentPadding = PaddingValues(0.dp), shape = CircleShape) { Text("+") }
                }
                Text("最多${LessonModel.MAX_RECORD_SEC}秒 / 句", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
    // The assessment dialog is drawn outside the column so it appears over the whole screen.
    // Setting it to null dismisses it.
    readAssessDialog(assessDialog)?.let { d ->
        when (d) {
            is AssessDialogState.Failed -> AlertDialog(
                onDismissRequest = { assessDialog.value = null },
                title = { Text("测评失败") },
                text = { Text(d.message) },
                confirmButton = { CfBtn("确定") { assessDialog.value = null } },
            )
            is AssessDialogState.Review -> LessonEvalCard(
                index = d.index, score = d.score, close = { assessDialog.value = null },
            )
        }
    }
}

@Composable
private fun FinishedCard(model: LessonModel, recording: Boolean, paused: MutableState<Boolean>) {
    val desc = if (model.phase == LessonModel.PHASE_DONE) "本轮已全部学完" else "正在为你准备课程"
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).background(MaterialTheme.colorScheme.surface),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.CheckCircle, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(64.dp))
        Spacer(Modifier.height(16.dp))
        Text(desc, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text("重新开始听本文？", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(20.dp))
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Restart is disabled while recording or paused, and outside the done phase.
            // Restarting also clears paused.
            OkButton(
                text = "重新听本文",
                modifier = Modifier.weight(1f),
                enabled = !recording && !paused.value && model.phase == LessonModel.PHASE_DONE,
                onClick = { model.restartListen(); paused.value = false },
            )
            OutButton(text = "回到选课节点 / 换一篇", modifier = Modifier.weight(1f), onClick = { model.finishLearning() })
        }
        Spacer(Modifier.height(16.dp))
        // This jumps straight to the shelf phase without calling finishLearning, unlike the button
        // above.
        OutButton("返回选课", onClick = { model.phase = LessonModel.PHASE_SHELF }, modifier = Modifier.fillMaxWidth())
    }
}

private fun readFloatState(state: MutableState<Float>): Float = state.value

// One-shot dialog state after an assessment attempt.
private sealed class AssessDialogState {
    /**
     * The index is the sentence that was assessed, captured when the assessment started.
     */
    data class Review(val index: Int, val score: Int) : AssessDialogState()
    data class Failed(val message: String) : AssessDialogState()
}
