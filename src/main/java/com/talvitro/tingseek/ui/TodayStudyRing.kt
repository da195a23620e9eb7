/*
 * Maps today's study minutes onto a 0–1 progress value through a fixed piecewise-linear curve,
 * then draws a card with the minute count, the running total, the current level's title and
 * advice, and a segmented bar. studyRingProgress feeds StudyLevelBar. StudyLevelBar splits that
 * single progress value across the StudyLevel entries by each entry's arcStart–arcEnd range. The
 * bar segments and the tick labels under them use the same widths and gap, so each label lines up
 * with the end of its segment.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.unit.sp

import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.TingRadius

/**
 * Breakpoints as (minutes, progress) pairs in ascending minutes. Early minutes climb steeply and
 * later ones flatten, so the bar moves fast at first. The lookup below relies on this ascending
 * order.
 */
private val ringStops: List<Pair<Float, Float>> = listOf(
    0f to 0f,
    10f to 0.22f,
    20f to 0.50f,
    40f to 0.71f,
    60f to 0.85f,
    90f to 0.95f,
    1_200f to 1f,
)

/**
 * Read by position in StudyLevel.entries order, so it must hold at least one label per level. The
 * empty last label leaves the final segment unmarked.
 */
private val TICK_LABELS = listOf("10", "20", "40", "60", "90", "")

/**
 * Linearly interpolates between the two stops that bracket the minutes. Example: 30 minutes lies
 * between 20→0.50 and 40→0.71, so t = 0.5 and the result is 0.605.
 */
fun studyRingProgress(minutes: Int): Float {
    // Negative minutes count as 0, which maps to progress 0.
    val m = minutes.coerceAtLeast(0).toFloat()
    // At or beyond the last stop's minutes, the result saturates at 1.
    if (m >= ringStops.last().first) return 1f
    for (i in 1 until ringStops.size) {
        val (m1, p1) = ringStops[i]
        // The first stop at or above m is the upper bracket. Because the stops ascend, the stop
        // before it is the lower bracket.
        if (m <= m1) {
            val (m0, p0) = ringStops[i - 1]
            val t = (m - m0) / (m1 - m0)
            return p0 + t * (p1 - p0)
        }
    }
    return 1f
}

/**
 * 今日学习量横槽：数字 + 等级标题/建议 + 分段进度条 + 刻度
 */
@Composable
fun StudyLevelBar(
    minutes: Int,
    totalMinutes: Int,
    modifier: Modifier = Modifier,
) {
    // This one progress value drives the fill of every bar segment below.
    val progress = studyRingProgress(minutes)
    val level = StudyLevel.of(minutes)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Ting.surface, RoundedCornerShape(TingRadius.card))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // 顶：大数字 + 今日标签 + 累计；右侧等级标题 + 建议
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // "tnum" requests tabular figures, so every digit has the same width and the
                    // number does not shift sideways as it changes.
                    Text(
                        text = "$minutes",
                        color = Ting.text,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Bold,
                        style = TextStyle(fontFeatureSettings = "tnum"),
                    )
                    Text(
                        text = "mins",
                        modifier = Modifier.padding(bottom = 5.dp),
                        color = Ting.text2,
                        fontSize = TingFont.footnote,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "今日",
                        modifier = Modifier.padding(start = 4.dp, bottom = 5.dp),
                        color = Ting.text2,
                        fontSize = TingFont.footnote,
                    )
                }
                Text(
                    text = "累计 $totalMinutes mins",
                    color = Ting.text3,
                    fontSize = TingFont.micro,
                    style = TextStyle(fontFeatureSettings = "tnum"),
                )
            }
            // Sized to its content while the left column takes the remaining width by weight. A
            // long title or advice line is cut to one line with an ellipsis.
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = level.title,
                    color = level.ink,
                    fontSize = TingFont.callout,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = level.advice,
                    color = level.ink,
                    fontSize = TingFont.micro,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }

        // 分段进度条 + 刻度
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(30.dp)) {
            // The gaps between segments are subtracted first. Each segment's width is then its arc
            // share of usableW, so when the arcs cover 0 to 1, the segments plus the gaps add up
            // to maxWidth.
            val gap = 3.dp
            // 扣除段间距后可分配给各段的宽度
            val usableW = maxWidth - gap * (StudyLevel.entries.size - 1)

            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(gap),
                ) {
                    StudyLevel.entries.forEach { level ->
                        val span = level.arcEnd - level.arcStart
                        // The fraction of this segment that progress has passed. Earlier segments
                        // clamp to 1 and later ones to 0. For example, with arcStart 0.50 and
                        // arcEnd 0.71, progress 0.605 gives a fill of 0.5.
                        val fill = ((progress - level.arcStart) / span).coerceIn(0f, 1f)
                        // The track is the level color at 18% alpha. Clipping here also rounds the
                        // ends of the inner fill.
                        Box(
                            modifier = Modifier
                                .width(span * usableW)
                                .height(10.dp)
                                .clip(CircleShape)
                                .background(level.color.copy(alpha = 0.18f)),
                        ) {
                            // fillMaxWidth(fill) covers that fraction of the track's width.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(fill)
                                    .height(10.dp)
                                    .background(level.color),
                            )
                        }
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(gap),
                ) {
                    // These labels use the same width formula and gap as the segments above, plus
                    // end alignment, so each label sits under its segment's right edge.
                    StudyLevel.entries.forEachIndexed { i, level ->
                        Text(
                            text = TICK_LABELS[i],
                            modifier = Modifier.width((level.arcEnd - level.arcStart) * usableW),
                            color = Ting.text3,
                            fontSize = TingFont.micro,
                            textAlign = TextAlign.End,
                            style = TextStyle(fontFeatureSettings = "tnum"),
                        )
                    }
                }
            }
        }
    }
}
