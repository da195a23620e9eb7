/*
 * Extracts raw PCM from a WAV file by walking its RIFF chunks, and accepts only format 1, 16 kHz,
 * 16-bit audio lasting at least 0.3 seconds. It also encodes that PCM as Base64, hashes strings to
 * SHA-256 hex, and writes PCM back out behind a fixed 44-byte header. Separate le16 and le32
 * overload pairs handle little-endian values: one pair reads them and the other writes them.
 */
package com.talvitro.tingseek.audio

import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * 从 WAV 文件里拆出 PCM 数据。只认 PCM/16k/16bit 这一种格式,
 * 任何不相符一律返回 null。
 */
object WavPcm {
    fun pcmData(file: File): ByteArray? {
        if (!file.name.endsWith(".wav", true) || !file.exists()) return null
        val b = file.readBytes()
        // A file must be larger than the 44-byte canonical header, and it must carry RIFF at
        // offset 0 and WAVE at offset 8.
        if (b.size <= 44 || String(b, 0, 4) != "RIFF" || String(b, 8, 4) != "WAVE") return null
        var pos = 12; var fmtOk = false; var data: ByteArray? = null
        // Each chunk is a 4-byte id and a 4-byte little-endian length, followed by the body; 12
        // skips the RIFF header.
        while (pos + 8 <= b.size) {
            val id = String(b, pos, 4); val len = le32(b, pos + 4)
            // Lengths above 2^31-1 read back as negative, so parsing stops there.
            if (len < 0) break
            if (id == "fmt ") {
                // The format tag is at +8, the sample rate at +12 and the bits per sample at +22;
                // the bound ensures the bits field fits, and the channel count is not checked.
                if (pos + 24 <= b.size) {
                    val fmt = le16(b, pos + 8); val sr = le32(b, pos + 12); val bits = le16(b, pos + 22)
                    fmtOk = fmt == 1 && sr == 16_000 && bits == 16
                }
            } else if (id == "data") {
                // A truncated data chunk is clamped to the end of the file, and Long arithmetic
                // avoids overflow; a later data chunk replaces an earlier one.
                val end = minOf(pos.toLong() + 8 + len, b.size.toLong()).toInt()
                if (end > pos + 8) data = b.copyOfRange(pos + 8, end)
            }
            // Chunks pad to an even length, so a chunk with len 5 advances 8+5+1 = 14 bytes.
            val next = pos.toLong() + 8 + len + (len % 2)
            if (next > b.size) break
            pos = next.toInt()
        }
        if (!fmtOk) return null
        val pcm = data ?: return null
        // 3*16000*2/10 = 9600 bytes, which is 0.3 s at 32000 bytes per second.
        if (pcm.size < 3 * 16_000 * 2 / 10) return null // 至少 0.3 秒
        return pcm
    }

    private fun le16(b: ByteArray, o: Int): Int = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)
    private fun le32(b: ByteArray, o: Int): Int = le16(b, o) or (le16(b, o + 2) shl 16)

    fun base64Pcm(file: File): String? = pcmData(file)
        ?.let { Base64.encodeToString(it, Base64.NO_WRAP) }

    fun sha256Hex(s: String): String = MessageDigest.getInstance("SHA-256")
        .digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** 把裸 PCM 加一个 44 字节头写成单声道 16 位 WAV。 */
    fun writeWav(pcm: ByteArray, out: File, sampleRate: Int = 16_000) {
        // 36 counts WAVE (4), the fmt chunk (24) and the data header (8); at 16 kHz mono 16-bit,
        // byteRate is 32000.
        val byteRate = sampleRate * 2; val total = 36 + pcm.size
        FileOutputStream(out).use { o ->
            o.write("RIFF".toByteArray()); o.write(le32(total)); o.write("WAVE".toByteArray())
            o.write("fmt ".toByteArray()); o.write(le32(16))
            // Format 1 is PCM, followed by 1 channel.
            o.write(le16(1)); o.write(le16(1)); o.write(le32(sampleRate))
            // A block align of 2 is one mono 16-bit sample.
            o.write(le32(byteRate)); o.write(le16(2)); o.write(le16(16))
            o.write("data".toByteArray()); o.write(le32(pcm.size)); o.write(pcm)
        }
    }
    private fun le16(n: Int): ByteArray = byteArrayOf((n and 0xFF).toByte(), ((n shr 8) and 0xFF).toByte())
    private fun le32(n: Int): ByteArray = byteArrayOf(
        (n and 0xFF).toByte(), ((n shr 8) and 0xFF).toByte(), ((n shr 16) and 0xFF).toByte(), ((n shr 24) and 0xFF).toByte()
    )
}
