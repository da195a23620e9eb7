/*
 * Lays out one word of a cloze sentence inside a FlowRow and decides from the word's position
 * alone whether it becomes a blank. Reveal state lives in a caller-owned SnapshotStateMap keyed by
 * sentence and word index. Tapping either form flips that entry, and recomposition swaps the
 * dashed blank for the highlighted word with its dotted underline. In both forms, leading and
 * trailing punctuation stay plain text beside the core word.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont

/** A dotted line under a revealed cloze word, like the dashed line of a blank. */
internal fun Modifier.dottedUnderline(color: Color): Modifier = drawBehind {
    // The dash intervals 2f and 4f are raw pixels, while the 1dp inset from the bottom and the
    // stroke width are converted from dp.
    drawLine(
        color = color,
        start = Offset(0f, size.height - 1.dp.toPx()),
        end = Offset(size.width, size.height - 1.dp.toPx()),
        strokeWidth = 1.5.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(2f, 4f)),
    )
}

// Renders one space-separated token of a cloze sentence: plain, as a tappable blank,
// or as the revealed core word, keeping surrounding punctuation outside the blank.
@Composable
internal fun FlowRowScope.ClozeWord(
    token: String,
    sentenceIndex: Int,
    wordIndex: Int,
    clozeRatio: Double,
    revealed: SnapshotStateMap<String, Boolean>,
) {
    // 确定性哈希：同一个词在每次进入页面时选择结果一致，不会闪烁
    val h = ((wordIndex + 1) * 2654435761L) % 100L
    // Only wordIndex feeds the hash, so the same word positions are blanked in every sentence. For
    // example, wordIndex 0 gives 2654435761 % 100 = 61, and 0.61 >= 0.5 blanks it; wordIndex 1
    // gives 22 and stays plain. A higher clozeRatio blanks fewer words, and 0 makes every word
    // eligible.
    val isTarget = (h / 100.0) >= clozeRatio
    // Strips non-letter, non-digit characters at both ends, so "mouse." gives "mouse", and an
    // all-punctuation token gives an empty core.
    val core = token.trimStart { !it.isLetterOrDigit() }.trimEnd { !it.isLetterOrDigit() }
    val id = "$sentenceIndex-$wordIndex"
    // A missing key counts as hidden, so the first tap stores true.
    val toggle = { revealed[id] = !(revealed[id] == true) }
    // 括号会作为前后缀出现在同一空格分割的 token 中（如 (Cy、mouse.），须与内核单词一致再填空
    val prefix = token.takeWhile { !it.isLetterOrDigit() }
    val suffix = token.takeLastWhile { !it.isLetterOrDigit() }
    // Cores of two characters or fewer, such as "Cy" from "(Cy", stay plain even when the hash
    // picks them.
    if (isTarget && core.length > 2) {
        val isRevealed = revealed[id] == true
        if (isRevealed) {
            Row(
                modifier = Modifier.clickable(onClick = toggle),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (prefix.isNotEmpty()) {
                    Text(prefix, color = Ting.text, fontSize = TingFont.title3)
                }
                Text(
                    core,
                    modifier = Modifier
                        .dottedUnderline(Ting.highlight)
                        .background(Ting.highlight.copy(alpha = 0.14f), RoundedCornerShape(5.dp))
                        .padding(horizontal = 2.dp),
                    color = Ting.highlight,
                    fontSize = TingFont.title3,
                )
                if (suffix.isNotEmpty()) {
                    Text(suffix, color = Ting.text, fontSize = TingFont.title3)
                }
            }
        } else {
            // Blank width follows the core length with a 30dp floor: "mouse" gives 50dp and "cat"
            // gives 30dp.
            val inkWidthDp = maxOf(30, core.length * 10).dp
            // This dashed line sits 4dp above the bottom of the 24dp box, with longer dashes than
            // the revealed word's dotted underline.
            val drawUnderline: DrawScope.() -> Unit = {
                drawLine(
                    color = Ting.highlight.copy(alpha = 0.7f),
                    start = Offset(0f, size.height - 4.dp.toPx()),
                    end = Offset(size.width, size.height - 4.dp.toPx()),
                    strokeWidth = 1.5.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 5f)),
                )
            }
            Row(
                modifier = Modifier.clickable(onClick = toggle),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (prefix.isNotEmpty()) {
                    Text(prefix, color = Ting.text, fontSize = TingFont.title3)
                }
                Box(
                    modifier = Modifier
                        .width(inkWidthDp)
                        .height(24.dp)
                        .drawBehind(drawUnderline),
                )
                if (suffix.isNotEmpty()) {
                    Text(suffix, color = Ting.text, fontSize = TingFont.title3)
                }
            }
        }
    } else {
        // Non-target tokens and short cores render the whole token, punctuation included, as a
        // single Text.
        Text(token, color = Ting.text, fontSize = TingFont.title3)
    }
}
