/*
 * Assesses one recorded sentence, keying every cache and server lookup by a SHA-256 hex of the
 * base64 PCM, so identical audio reuses an earlier result. Server answers refresh the app's quota
 * counters and are cached under user, lesson id and sentence index.
 */
package com.talvitro.tingseek.ui

import com.talvitro.tingseek.audio.WavPcm
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.net.AssessResponse
import com.talvitro.tingseek.net.Sentence
import com.talvitro.tingseek.net.asCore
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.store.AssessCacheStore

// Tries the local cache, then a stored server result for this recording hash, and only then a fresh assessment.
internal suspend fun assessRecording(
    pcmB64: String, m: LessonModel, idx: Int, app: AppState, s: Sentence,
): AssessResponse {
    val hash = WavPcm.sha256Hex(pcmB64)
    AssessCacheStore.load(m.userId, m.detail.id, idx, hash)
        ?.let { return it.asResponse(app.assessRemaining, app.assessDailyQuota) }
    // Any lookup failure becomes null and falls through to a fresh assessment, while errors from
    // assess itself propagate to the caller.
    val res = runCatching { ApiClient.assessResult(m.detail.id, idx, hash) }.getOrNull()
    val payload = res?.result
    if (res != null && payload != null) {
        app.noteAssessQuota(res.remainingToday, res.dailyQuota)
        AssessCacheStore.save(payload.withHash(hash), m.userId, m.detail.id, idx)
        return payload.asResponse(res.remainingToday, res.dailyQuota)
    }
    val fresh = ApiClient.assess(s.en, pcmB64, hash, m.detail.id, idx)
    app.noteAssessQuota(fresh.remainingToday, fresh.dailyQuota)
    AssessCacheStore.save(fresh.asCore(hash), m.userId, m.detail.id, idx)
    return fresh
}
