package com.talvitro.tingseek.video

/** 一条字幕：一句的英文、中文与逐词时间，[startMs, endMs) 内显示。 */
data class SubtitleCue(
    val en: String,
    val cn: String?,
    val words: List<SubtitleWord>,
    val startMs: Int,
    val endMs: Int,
    val speaker: SubtitleSpeaker,
)

/** 这一句是谁在读：原版、我的录音，或评测里没有时间轴（未读）的句子。 */
enum class SubtitleSpeaker { NATIVE, MINE, UNREAD }
