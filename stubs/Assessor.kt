// Replacement for the pronunciation assessment service behind TingSeek's backend, which can't be had
// here: word spans and scores computed from the energy of the submitted 16 kHz PCM.
package com.talvitro.tingseek.stubs

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

internal object Assessor {
    private const val FRAME = 320 // 20 ms at 16 kHz

    /**
     * Scores a reading of [text] from its PCM (16 kHz, 16-bit mono LE). [expectedSec] is how long the
     * text takes at a normal pace. The same PCM and text always give the same result.
     */
    fun score(text: String, pcm: ByteArray, expectedSec: Double): Map<String, Any?> {
        val tokens = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val frames = pcm.size / 2 / FRAME
        val rms = DoubleArray(frames) { f ->
            var sum = 0.0
            for (i in 0 until FRAME) {
                val o = 2 * (f * FRAME + i)
                val s = ((pcm[o].toInt() and 0xFF) or (pcm[o + 1].toInt() shl 8)).toDouble()
                sum += s * s
            }
            sqrt(sum / FRAME)
        }
        val peak = rms.maxOrNull() ?: 0.0
        val voiced = rms.indices.filter { rms[it] >= max(peak * 0.15, 120.0) }
        if (voiced.isEmpty() || tokens.isEmpty()) {
            val words = tokens.map { mapOf("word" to it, "score" to 0, "dp" to "16") }
            return mapOf("overall" to 0, "accuracy" to 0, "fluency" to 0, "integrity" to 0, "standard" to 0, "words" to words)
        }

        // Voiced frames are shared out in token order, each token taking its share of the text's
        // expected length; a reading that stops early leaves the last tokens without frames.
        val weights = tokens.map { max(1, it.count(Char::isLetterOrDigit)) }
        val voicedSec = voiced.size * 0.02
        val ratio = voicedSec / expectedSec
        val scale = ratio.coerceIn(0.6, 1.6) / ratio * voiced.size / weights.sum()
        var used = 0.0
        val words = tokens.mapIndexed { i, token ->
            val from = used.roundToInt().coerceAtMost(voiced.size)
            used += weights[i] * scale
            val to = (if (i == tokens.lastIndex && ratio in 0.6..1.6) voiced.size else used.roundToInt()).coerceAtMost(voiced.size)
            if (to <= from) return@mapIndexed mapOf("word" to token, "score" to 0, "dp" to "16")
            val span = voiced.subList(from, to)
            val dur = span.size * 0.02
            val expect = expectedSec * weights[i] / weights.sum()
            val level = span.sumOf { rms[it] } / span.size / peak
            val durScore = 100 - min(60.0, abs(ln(dur / expect)) * 45)
            val score = (0.6 * durScore + 0.4 * (50 + 50 * min(1.0, level / 0.5))).roundToInt().coerceIn(0, 100)
            mapOf("word" to token, "score" to score, "dp" to "0", "beg" to span.first() * 20, "end" to (span.last() + 1) * 20)
        }

        val integrity = 100 * words.count { it["dp"] == "0" } / tokens.size
        var pauses = 0
        var silent = 0
        voiced.zipWithNext { a, b -> if (b - a > 15) pauses++; silent += b - a - 1 }
        val breaks = text.count { it == '.' || it == '?' || it == '!' }
        val extent = voiced.last() - voiced.first() + 1
        val fluency = (100 - 10 * max(0, pauses - breaks) - 60 * max(0.0, silent.toDouble() / extent - 0.25))
            .roundToInt().coerceIn(20, 100)
        val accuracy = (100 - min(80.0, abs(ln(ratio)) * 70)).roundToInt()
        val levels = voiced.map { rms[it] }
        val mean = levels.average()
        val cv = sqrt(levels.sumOf { (it - mean) * (it - mean) } / levels.size) / mean
        var clipped = 0
        for (o in 0 until frames * FRAME * 2 step 2) {
            if (abs(((pcm[o].toInt() and 0xFF) or (pcm[o + 1].toInt() shl 8)).toShort().toInt()) >= 32_000) clipped++
        }
        val standard = (100 - min(50.0, cv * 40) - min(50.0, clipped * 1000.0 / (frames * FRAME))).roundToInt()
        val overall = (0.35 * accuracy + 0.25 * fluency + 0.25 * integrity + 0.15 * standard).roundToInt()
        return mapOf("overall" to overall, "accuracy" to accuracy, "fluency" to fluency, "integrity" to integrity,
            "standard" to standard, "words" to words)
    }
}
