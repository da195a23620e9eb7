package com.talvitro.tingseek.net

/**
 * A null map means no high scores were returned.
 */
data class HighScoresResponse(
    /** 题型 key → 该题型已保存的最高分。 */
    val highScores: Map<String, Int>?
)
