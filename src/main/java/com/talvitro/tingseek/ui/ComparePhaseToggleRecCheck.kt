/*
 * Acts as a thirty-second recording timeout: after the delay it calls stopRec only if the
 * recording flag is still set, so a recording that already ended is left alone.
 */
package com.talvitro.tingseek.ui

import kotlinx.coroutines.delay

private class ComparePhaseToggleRecCheck(
    private val recording: androidx.compose.runtime.MutableState<Boolean>,
    private val model: LessonModel,
    private val recJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    private val currentIdx: androidx.compose.runtime.MutableState<Int>,
    private val deadline: androidx.compose.runtime.MutableState<Long>,
) {
    suspend operator fun invoke() {
        delay(30_000)
        if (readBoolState(recording)) {
            stopRec(model, recJob, currentIdx, recording, deadline)
        }
    }
}
