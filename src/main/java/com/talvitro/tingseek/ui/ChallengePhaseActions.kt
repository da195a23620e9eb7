/*
 * Implements the recording and assessment actions for the challenge phase, working on Compose
 * state holders supplied by the caller. toggleRec starts a recording, sets a five-minute deadline
 * and stores a timeout job in recJob; the next call goes to stopRec, which cancels that job and
 * either discards the take or saves it as model.learnedFile. assessAll needs that file, turns it
 * into base64 PCM and, once voice consent is given, launches the assessment runner. The small
 * inline helpers only read or write a state's value.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState
import com.talvitro.tingseek.audio.WavPcm
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.store.DataConsent
import com.talvitro.tingseek.store.RecKind
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private inline fun isRecording(state: MutableState<Boolean>): Boolean {
    return state.value
}

private inline fun setRecording(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private inline fun getDeadline(state: MutableState<Long>): Long {
    return state.value
}

private inline fun setDeadline(state: MutableState<Long>, value: Long) {
    state.value = value
}

private inline fun getIntState(state: MutableState<Int>): Int {
    return state.value
}

private inline fun setIntState(state: MutableState<Int>, value: Int) {
    state.value = value
}

private inline fun getRecJob(state: MutableState<Job?>): Job? {
    return state.value
}

private inline fun setRecJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

private inline fun isAssessing(state: MutableState<Boolean>): Boolean {
    return state.value
}

private inline fun setAssessing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private inline fun getAssessDialog(state: MutableState<AssessDialogState?>): AssessDialogState? {
    return state.value
}

/* ---------------- 一键测评 ---------------- */
internal fun assessAll(model: LessonModel,
    state: AppState,
    recording: MutableState<Boolean>,
    assessing: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    dialog: MutableState<AssessDialogState?>) {
    // Nothing starts while a recording is running or an assessment is already in progress.
    if (isRecording(recording)) {
        Toaster.show("请先停止当前录音")
        return
    }
    if (isAssessing(assessing)) return
    val file = model.learnedFile
    if (file == null) {
        Toaster.show("请先录制整段录音")
        return
    }
    // A null result means the file gave no usable PCM, so the user is asked to re-record.
    val b64 = WavPcm.base64Pcm(file)
    if (b64 == null) {
        Toaster.show("录音无效或过短，请点「重录」重新录制后再测评")
        return
    }
    model.audio.stopAll()
    state.consent.require(DataConsent.Kind.VOICE) {
        // The flag is set before launching, so a repeated tap returns at the assessing check
        // instead of starting a second runner.
        setAssessing(assessing, true)
        scope.launch {
            ChallengePhaseAssessRunner(b64, model, state, dialog, assessing)()
        }
    }
}

/* 停止录音：时长不足10秒则丢弃，否则保存为整段录音 */
internal fun stopRec(model: LessonModel,
                    recJob: MutableState<Job?>,
                    recording: MutableState<Boolean>) {
    // The timeout job is cancelled first so it cannot act after this manual stop.
    getRecJob(recJob)?.cancel()
    val file = model.audio.stopRecording()
    // For example, a lastDuration of 9 deletes the file and returns early, so learnedFile keeps
    // its previous value.
    if (model.audio.lastDuration < 10) {
        file?.delete()
        setRecording(recording, false); Toaster.show("时长不能低于10秒，请重录。"); return
    }
    // persist can still reject the take; only a Saved result replaces learnedFile.
    val saved = model.persist(file, RecKind.Full)
    when (saved) {
        is LessonModel.SaveResult.Saved -> {
            model.learnedFile = saved.f
            Toaster.show("整段已录制")
        }
        LessonModel.SaveResult.TooShort -> Toaster.show("录音时间过短，暂不保存")
        else -> {}
    }
    setRecording(recording, false)
}

internal fun toggleRec(scope: kotlinx.coroutines.CoroutineScope,
                      recording: MutableState<Boolean>,
                      model: LessonModel,
                      deadline: MutableState<Long>,
                      recJob: MutableState<Job?>) {
    if (!isRecording(recording)) {
        scope.launch {
            // The recording flag, deadline and job change only if startRecording returns true, so
            // a failed start leaves every state untouched.
            if (model.audio.startRecording()) {
                setRecording(recording, true)
                // The deadline is the current time plus 300000 ms, which is five minutes.
                setDeadline(deadline, System.currentTimeMillis() + 5 * 60 * 1000L)
                val job = scope.launch { ChallengePhaseToggleRecTimeout(recording, model, recJob)() }
                // The job is kept so stopRec can cancel it.
                setRecJob(recJob, job)
            }
        }
    } else stopRec(model, recJob, recording)
}
