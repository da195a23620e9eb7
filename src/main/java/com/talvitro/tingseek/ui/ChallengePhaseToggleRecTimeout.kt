/*
 * Backs up a manual stop. After the delay it calls stopRec only if the recording flag is still
 * set, so a stop made earlier leaves nothing to do.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal class ChallengePhaseToggleRecTimeout(
    private val recording: MutableState<Boolean>,
    private val model: LessonModel,
    private val recJob: MutableState<Job?>,
) {
    suspend operator fun invoke() {
        // Stop the recording automatically after five minutes.
        delay(5 * 60_000)
        if (recording.value) stopRec(model, recJob, recording)
    }
}
