package com.talvitro.tingseek.ui

import com.talvitro.tingseek.audio.WavPcm
import java.io.File

/** 把录好的 wav 转成 PCM base64。 */
fun videoSummaryPcmBase64(recFile: File): String? = WavPcm.base64Pcm(recFile)
