/*
 * Draws a segmented selector row with one equal-width segment per phase label, and a rounded
 * highlight behind the selected segment. The selected index lives in the caller's MutableState.
 * Reading it drives both the highlight position and each label's color. Tapping a segment writes
 * its index back and empties the shared waveform cache map.
 */
package com.talvitro.tingseek.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont

@Composable
internal fun LazyItemScope.challengePhaseItem(
    selectedState: MutableState<Int>,
    phases: List<Pair<String, Any?>>,
    waveformCache: SnapshotStateMap<*, *>,
) {
    var selectedIndex by selectedState
    // Animates the index as a float. A jump from 0 to 2 passes through fractional values, so the
    // highlight slides across the segment in between. A damping ratio below 1 lets it overshoot
    // slightly before settling.
    val ratio by animateFloatAsState(
        targetValue = selectedIndex.toFloat(),
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 400f),
        label = "ratioPill"
    )
    // The same gap serves as the row's inner padding and the spacing between segments. The
    // drawBehind arithmetic depends on both being equal.
    val gap = 4.dp
    Row(
        Modifier.fillMaxWidth().padding(bottom = 20.dp)
            .background(Ting.surface, RoundedCornerShape(12.dp))
            .padding(gap)
            .drawBehind {
                // Sliding highlight behind the selected one of four equal segments
                val gapPx = gap.toPx()
                // Worked example: an inner width of 340px with a 12px gap gives (340 - 36) / 4 =
                // 76px per segment.
                val w = (size.width - 3f * gapPx) / 4f
                // Each segment plus its trailing gap spans gap + w. Continuing the example, index
                // 2 gives x = 2 * 88 = 176, the start of the third segment.
                val x = ratio * (gapPx + w)
                drawRoundRect(
                    color = Ting.primary,
                    topLeft = Offset(x, 0f),
                    size = Size(w, size.height),
                    cornerRadius = CornerRadius(9.dp.toPx(), 9.dp.toPx())
                )
            },
        horizontalArrangement = Arrangement.spacedBy(gap)
    ) {
        // Only the first component of each pair, the label, is used.
        phases.forEachIndexed { i, (label, _) ->
            val textRatio by animateColorAsState(
                targetValue = if (selectedIndex == i) Color.White else Ting.text2,
                animationSpec = tween(200), label = "ratioText"
            )
            // Passed with indication = null, so taps show no ripple.
            val interaction = remember { MutableInteractionSource() }
            Box(
                Modifier.weight(1f).height(36.dp).clip(RoundedCornerShape(9.dp))
                    .clickable(interactionSource = interaction, indication = null, onClick = {
                        selectedIndex = i; waveformCache.clear()
                    }),
                contentAlignment = Alignment.Center
            ) {
                Text(label, color = textRatio,
                    fontSize = TingFont.callout, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
