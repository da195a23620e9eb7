/*
 * Waits 30 seconds, then stops a recording that is still running and moves on, with nextSpeak and
 * restart both true.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/** 30 秒后若仍在录音则停录。 */
suspend fun mumblePhaseStopAfterDelay(
    m: LessonModel,
    recording: MutableState<Boolean>,
    recJob: MutableState<Job?>,
    currentIdx: MutableState<Int>,
    deadline: MutableState<Long>,
) {
    delay(30_000)
    // If the coroutine is cancelled during the delay, the stop never runs.
    if (readBoolState(recording)) {
        mumblePhaseStopRec(m, recJob, currentIdx, recording, deadline, nextSpeak = true, restart = true)
    }
}
