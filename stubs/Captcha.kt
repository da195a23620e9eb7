// Replacement for the image captcha of TingSeek's backend, which can't be had here: a random code
// drawn as seven-segment digits in SVG paths (no text, no fonts), so the app draws it itself.
package com.talvitro.tingseek.stubs

import kotlin.random.Random

internal object Captcha {
    // Segments a..g of a digit in a 16 x 24 cell: top, upper right, lower right, bottom, lower left,
    // upper left, middle.
    private val segments = listOf(
        "M0 0 L16 0", "M16 0 L16 12", "M16 12 L16 24", "M0 24 L16 24", "M0 12 L0 24", "M0 0 L0 12", "M0 12 L16 12",
    )
    private val digits = listOf("abcdef", "bc", "abged", "abgcd", "fgbc", "afgcd", "afgedc", "abc", "abcdefg", "abcdfg")
    private val colours = listOf("#F2F2F7", "#FFD166", "#8FD3FF", "#B8F2C2")

    fun code(random: Random): String = (1..4).map { random.nextInt(10) }.joinToString("")

    fun svg(code: String, random: Random): String = buildString {
        append("""<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 120 40" width="120" height="40">""")
        code.forEachIndexed { i, ch ->
            val x = 12 + i * 26 + random.nextInt(4)
            val y = 8 + random.nextInt(3)
            val d = digits[ch - '0'].map { segments[it - 'a'] }.joinToString(" ") { seg ->
                seg.replace(Regex("([ML])(\\d+) (\\d+)")) { m ->
                    "${m.groupValues[1]}${x + m.groupValues[2].toInt()} ${y + m.groupValues[3].toInt()}"
                }
            }
            append("""<path d="$d" fill="none" stroke="${colours[i % colours.size]}" stroke-width="3"/>""")
        }
        append("</svg>")
    }
}
