/*
 * Runs a whole-lesson assessment under a time limit, then shows the result dialog or a toast for a
 * timeout or an error.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState
import com.talvitro.tingseek.store.AppState
import kotlinx.coroutines.withTimeoutOrNull

internal class ChallengePhaseAssessRunner(
    private val pcmB64: String,
    private val model: LessonModel,
    private val app: AppState,
    private val assessDialog: MutableState<AssessDialogState?>,
    private val assessing: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // withTimeoutOrNull returns null on timeout instead of throwing, so null means a
            // timeout.
            val resp = withTimeoutOrNull(ASSESS_TIMEOUT_OVERALL_MS) {
                ChallengePhaseAssessAttempt(pcmB64, model, app)()
            }
            if (resp == null) Toaster.show("测评超时，请重试")
            else assessDialog.value = AssessDialogState(resp, null, true)
        } catch (e: Exception) {
            Toaster.show(assessErrorText(e))
        } finally {
            // Clears the busy flag on every outcome.
            assessing.value = false
        }
    }
}
