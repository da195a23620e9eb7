/*
 * Gathers a lesson's assessment totals from AssessCacheStore for the lesson's user and id: how
 * many sentences have a cached result, the whole-lesson result, and whether that result is stale
 * against the learned file.
 */
package com.talvitro.tingseek.ui

import com.talvitro.tingseek.net.AssessCore
import com.talvitro.tingseek.store.AssessCacheStore

internal data class FinishSummary(
    val overall: AssessCore?,
    val assessedCount: Int,
    val total: Int,
    val overallStale: Boolean
) {
    companion object {
        fun load(m: LessonModel): FinishSummary {
            // Counts the indices 0 to total-1 that have any cached result, so a total of 0 gives
            // 0.
            val assessed = (0 until m.total).count { idx ->
                AssessCacheStore.loadLatest(m.userId, m.detail.id, idx) != null
            }
            // Index -1 holds the whole-lesson assessment
            val overall = AssessCacheStore.loadLatest(m.userId, m.detail.id, -1)
            // Staleness is checked only for the whole-lesson entry.
            val stale = AssessCacheStore.isStale(
                m.userId,
                m.detail.id,
                -1,
                m.learnedFile
            )
            return FinishSummary(overall, assessed, m.total, stale)
        }
    }
}
