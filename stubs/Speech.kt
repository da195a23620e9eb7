// Replacement for the speech audio of TingSeek's backend (lesson, sentence, breakdown, intro and word
// clips), which can't be had here: speech made from the text with Debian's espeak-ng, served as WAV.
package com.talvitro.tingseek.stubs

import java.io.File
import java.util.concurrent.ConcurrentHashMap

internal object Speech {
    /** espeak-ng writes 22.05 kHz mono 16-bit PCM. */
    const val RATE = 22_050
    private val cache = ConcurrentHashMap<String, ByteArray>()

    /** PCM of [text] spoken at normal speed, or slower with gaps between words and a pause after. */
    fun pcm(text: String, slow: Boolean = false): ByteArray = cache.getOrPut("$slow|$text") {
        val out = File.createTempFile("speech", ".wav")
        try {
            val args = mutableListOf("espeak-ng", "-v", "en-us", "-w", out.path)
            if (slow) args += listOf("-s", "120", "-g", "12")
            val p = ProcessBuilder(args).redirectErrorStream(true).start()
            p.outputStream.use { it.write(text.toByteArray()) }
            p.inputStream.readBytes()
            check(p.waitFor() == 0) { "espeak-ng failed" }
            val speech = dataChunk(out.readBytes())
            if (slow) speech + ByteArray(RATE) else speech // 0.5 s pause after a slow sentence
        } finally {
            out.delete()
        }
    }

    fun seconds(pcm: ByteArray): Double = pcm.size / (RATE * 2.0)

    /** A RIFF/WAVE file around [pcm], with real RIFF and data sizes. */
    fun wav(pcm: ByteArray): ByteArray {
        val h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        h.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2)
        h.putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.size)
        return h.array() + pcm
    }

    private fun dataChunk(wav: ByteArray): ByteArray {
        var pos = 12
        while (pos + 8 <= wav.size) {
            val len = (wav[pos + 4].toInt() and 0xFF) or ((wav[pos + 5].toInt() and 0xFF) shl 8) or
                ((wav[pos + 6].toInt() and 0xFF) shl 16) or ((wav[pos + 7].toInt() and 0xFF) shl 24)
            if (String(wav, pos, 4) == "data") return wav.copyOfRange(pos + 8, minOf(wav.size, pos + 8 + len))
            pos += 8 + len + (len and 1)
        }
        error("no data chunk")
    }
}
