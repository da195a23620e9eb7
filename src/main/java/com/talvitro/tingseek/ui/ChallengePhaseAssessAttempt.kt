/*
 * Scores one recording of the whole lesson against all its sentences joined by spaces. Whichever
 * source answers feeds the lesson's high score. The two network paths also refresh the daily quota
 * and save the result under the audio hash, so the same audio is answered locally next time.
 */
package com.talvitro.tingseek.ui

import com.talvitro.tingseek.audio.WavPcm
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.net.AssessResponse
import com.talvitro.tingseek.net.asCore
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.store.AssessCacheStore

internal class ChallengePhaseAssessAttempt(
    private val pcmB64: String,
    private val model: LessonModel,
    private val app: AppState,
) {
    suspend operator fun invoke(): AssessResponse {
        // The hash of the encoded audio keys both the local cache and the server lookup.
        val ph = WavPcm.sha256Hex(pcmB64)
        val text = model.detail.sentences.joinToString(" ") { it.en }
        // Per-user cache: the whole-lesson attempt is stored at sentence index -1.
        // Order: local cache, then the server's stored overall result, then a fresh assessment.
        AssessCacheStore.load(model.userId, model.detail.id, -1, ph)?.let { hit ->
            app.noteHighScore(model.detail.id, hit.overall)
            // A cache hit reports the quota already held in app state, not fresh numbers.
            return hit.asResponse(app.assessRemaining, app.assessDailyQuota)
        }
        // Any failure of this lookup becomes null and falls through to a fresh assessment.
        val env = runCatching { ApiClient.assessOverallResult(model.detail.id, ph) }.getOrNull()
        env?.result?.let { cd ->
            app.noteHighScore(model.detail.id, cd.overall)
            app.noteAssessQuota(env.remainingToday, env.dailyQuota)
            AssessCacheStore.save(cd.withHash(ph), model.userId, model.detail.id, -1)
            return cd.asResponse(env.remainingToday, env.dailyQuota)
        }
        // Errors here are not caught and reach the caller.
        val resp = ApiClient.assess(text, pcmB64, ph, model.detail.id, -1)
        app.noteHighScore(model.detail.id, resp.overall)
        app.noteAssessQuota(resp.remainingToday, resp.dailyQuota)
        AssessCacheStore.save(resp.asCore(ph), model.userId, model.detail.id, -1)
        return resp
    }
}
