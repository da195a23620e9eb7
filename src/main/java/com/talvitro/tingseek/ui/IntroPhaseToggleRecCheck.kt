package com.talvitro.tingseek.ui

import kotlinx.coroutines.delay

private class IntroPhaseToggleRecCheck(
    private val recordingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val model: LessonModel,
    private val recJobDelegate: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
) {
    suspend operator fun invoke() {
        // The intro allows a longer take, five minutes, before the auto stop.
        delay(300_000)
        // Skips the stop if recording was already ended during the wait.
        if (readBoolState(recordingDelegate)) {
            introPhaseStopRec(model, recJobDelegate, recordingDelegate)
        }
    }
}
