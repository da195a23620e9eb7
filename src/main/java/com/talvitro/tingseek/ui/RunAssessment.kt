/*
 * Runs one sentence assessment under a time limit and reports it through UI state: success opens
 * the assessment dialog, while a timeout or exception shows a toast.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState
import com.talvitro.tingseek.net.Sentence
import com.talvitro.tingseek.store.AppState
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun runAssessment(
    pcmB64: String, m: LessonModel, idx: Int, app: AppState, s: Sentence,
    assessDialog: MutableState<AssessDialogState?>, assessing: MutableState<Boolean>,
) {
    try {
        val r = withTimeoutOrNull(ASSESS_TIMEOUT_SENTENCE_MS) { assessRecording(pcmB64, m, idx, app, s) }
        if (r == null) Toaster.show("测评超时，请重试")
        else assessDialog.value = AssessDialogState(r, s.en, false)
    } catch (e: Exception) {
        Toaster.show(assessErrorText(e))
    } finally {
        // Cleared in finally so the busy flag resets after success, timeout or any caught
        // exception.
        assessing.value = false
    }
}
