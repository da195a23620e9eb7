/*
 * Waits REC_LIMIT_MS, then calls introPhaseStopRec only if the recording flag is still set at that
 * moment.
 */
package com.talvitro.tingseek.ui

import kotlinx.coroutines.delay

private class IntroPhaseToggleRecCheck(
    private val recording: androidx.compose.runtime.MutableState<Boolean>,
    private val model: LessonModel,
    private val recJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
) {
    suspend operator fun invoke() {
        delay(REC_LIMIT_MS)
        if (readBoolState(recording)) {
            introPhaseStopRec(model, recJob, recording)
        }
    }
}
