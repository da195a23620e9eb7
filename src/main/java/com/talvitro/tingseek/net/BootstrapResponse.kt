/*
 * Bundles user, lesson summaries and progress in one response; high scores, quote and warnings may
 * be null.
 */
package com.talvitro.tingseek.net

data class BootstrapResponse(
    val schemaVersion: Int,
    val serverTime: String,
    val user: MeResponse,
    val lessons: List<LessonSummary>,
    val progress: ProgressState,
    val highScores: Map<String, Int>?,
    val quote: QuoteResponse?,
    val warnings: List<String>?
)
