package com.talvitro.tingseek.ui

import com.talvitro.tingseek.audio.WavPcm

/** 取 PCM base64 的 sha256 十六进制串。 */
fun videoSummaryHash(pcmB64: String): String = WavPcm.sha256Hex(pcmB64)
