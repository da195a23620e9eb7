package com.talvitro.tingseek.net

/** voice 音频容器. */
data class LessonVoice(
    val audio: LessonVoiceAudio?,
)
