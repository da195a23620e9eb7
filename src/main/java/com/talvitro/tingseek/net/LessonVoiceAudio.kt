package com.talvitro.tingseek.net

/** 音频块 — 含 native mp3 主件 + 逐句切片路径列表. */
data class LessonVoiceAudio(
    val native: String?,
    val breakdown: String?,
    val breakdownSentences: List<String>?,
    val nativeSentences: List<String>?,
)
