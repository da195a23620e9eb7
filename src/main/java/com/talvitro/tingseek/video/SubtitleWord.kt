/*
 * One timed token: its English character range, timing, score and missed flag.
 */
package com.talvitro.tingseek.video

data class SubtitleWord(
    val start: Int,    // en 内起始索引
    val endIdx: Int,   // en 内终点（不含）
    val startMs: Int,
    val endMs: Int,
    val score: Int,
    val missed: Boolean,
)
