/*
 * Assessment scores with per-word detail, plus flags and daily quota counts that may be null.
 */
package com.talvitro.tingseek.net

data class AssessResponse(
    val overall: Int,
    val accuracy: Int,
    val fluency: Int,
    val integrity: Int,
    val standard: Int,
    val words: List<AssessWord>,
    val cached: Boolean?,
    val isNewHighScore: Boolean?,
    val remainingToday: Int?,
    val dailyQuota: Int?
)
