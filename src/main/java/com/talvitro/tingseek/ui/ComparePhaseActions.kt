/*
 * Drives the compare phase of a lesson: playing a sentence's native audio followed by the user's
 * recording, recording a sentence with a 30-second cap, and starting an assessment of the active
 * sentence. All UI state lives in Compose MutableState holders that the caller passes in and that
 * are read and written through small helpers. The autoJob holder keeps the current playback
 * coroutine and recJob keeps the recording timeout watcher. Playback, recording and assessment
 * each cancel any running playback first, and playback and assessment refuse to start while a
 * recording is in progress.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState
import com.talvitro.tingseek.audio.WavPcm
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.store.DataConsent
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
 * Cancels the playback coroutine, clears the holder so later checks see no job, and then tells the
 * audio player to stop everything.
 */
internal fun cancelAuto(model: LessonModel, state: MutableState<Job?>) {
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
    // Liveness is checked before and after each clip, so a cancel or a phase change between the
    // two clips ends the sequence. A missing native URL or a missing recording skips only that
    // clip.
    if (!alive()) return false
    writeIntState(state, i)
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
    // The toast asks the user to stop the current recording first, so playback never overlaps
    // recording.
    if (readBoolState(recording)) {
        Toaster.show("请先停止当前录音")
        return
    }
    cancelAuto(model, autoJob)
    // The index is set before launching so the UI marks the sentence at once; playPair sets the
    // same value again when it starts.
    writeIntState(activeIndex, i)
    val job = scope.launch { playPair(model, activeIndex, i) }
    writeAutoJob(autoJob, job)
}

internal fun stopRec(model: LessonModel, recJob: MutableState<Job?>,
    activeIndex: MutableState<Int>, recording: MutableState<Boolean>, recEnd: MutableState<Long>,
) {
    // When the timeout watcher calls this, it cancels its own job, but the steps below still run
    // because none of them suspend.
    val j = readRecJob(recJob)
    j?.cancel()
    // The recording is saved under whichever sentence is active when recording stops.
    // A recording that is too short is dropped, and any earlier recording for the sentence is kept.
    model.finishMumbleRecording(readIntState(activeIndex))
    writeBoolState(recording, false)
    // Zero marks that no recording deadline is pending.
    writeLongState(recEnd, 0L)
}

internal fun toggleRec(
    scope: CoroutineScope, recording: MutableState<Boolean>, model: LessonModel,
    autoJob: MutableState<Job?>, recEnd: MutableState<Long>, recJob: MutableState<Job?>,
    activeIndex: MutableState<Int>,
) {
    if (!readBoolState(recording)) {
        scope.launch {
            // Recording state is set only if the start succeeds, so a failed start leaves the UI
            // idle.
            val started = model.audio.startRecording { cancelAuto(model, autoJob) }
            if (started) {
                writeBoolState(recording, true)
                // The cap is 30 s. A recording started at t ms ends at t + 30000, and with 100 ms
                // polling the stop comes at most about 100 ms late.
                val end = System.currentTimeMillis() + 30_000L
                writeLongState(recEnd, end)
                writeRecJob(recJob, scope.launch {
                    // The loop also ends quietly once a manual stop clears the recording flag.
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
        // A manual stop also cancels playback, in case the recording callback started it during
        // recording.
        cancelAuto(model, autoJob)
        stopRec(model, recJob, activeIndex, recording, recEnd)
    }
}

/**
 * Assess the recording of the currently active sentence. At most one
 * assessment runs at a time, and [state.consent] makes sure the voice data
 * policy is agreed before any upload.
 */
internal fun assessCurrent(
    model: LessonModel,
    state: AppState,
    recording: MutableState<Boolean>,
    assessBusy: MutableState<Boolean>,
    autoJob: MutableState<Job?>,
    activeIndex: MutableState<Int>,
    scope: CoroutineScope,
    assessDialog: MutableState<AssessDialogState?>,
) {
    if (readBoolState(recording)) {
        Toaster.show("请先停止当前录音")
        return
    }
    // Repeated taps while an assessment is running are ignored without a message.
    if (readAssessBusy(assessBusy)) return
    cancelAuto(model, autoJob)
    // The index is captured once, so a later change of the active sentence does not affect this
    // assessment.
    val i = readIntState(activeIndex)
    val s = model.detail.sentences[i]
    val file = model.recordings[i]
    if (file == null) {
        Toaster.show("请先点击「录音」进行录音")
        return
    }
    // A null result means the file is unusable or too short. The user is told to record again, and
    // no upload is made.
    val recPcm = WavPcm.base64Pcm(file)
    if (recPcm == null) {
        Toaster.show("录音无效或过短，请点「录音」重新录制后再测评")
        return
    }
    // The busy flag is set and the upload launched only inside the consent callback, so declining
    // consent leaves the flag unchanged.
    state.consent.require(DataConsent.Kind.VOICE) {
        writeAssessBusy(assessBusy, true)
        scope.launch {
            runAssessment(recPcm, model, i, state, s, assessDialog, assessBusy)
        }
    }
}
