/*
 * Draws the login and register tab headers with a pill underline that follows the selected tab.
 * Each tab records where it and its empty underline slot are placed, and the selected tab's two
 * positions are added to get the underline's target. An effect places the underline there the
 * first time without animation, then springs it to each new target. Taps only report the tab's key
 * through onSelect, so the caller must pass the new key back as mode for the underline to move.
 */
package com.talvitro.tingseek.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.TingSize
import kotlin.math.roundToInt

@Composable
internal fun AuthTabs(mode: String, onSelect: (String) -> Unit) {
    val colors = Ting
    // Each tab column's position within the Row, keyed by tab key and refreshed by onPlaced on
    // every placement.
    val tabPositions = remember { mutableStateMapOf<String, Offset>() }
    // Each underline slot's position inside its own column, so adding the column's position gives
    // its position relative to the Row, which sits at the Box origin.
    val underlinePositions = remember { mutableStateMapOf<String, Offset>() }
    // Stays null until both maps hold an entry for mode. For example, a column at (90, 0) with its
    // slot at (12, 52) gives a target of (102, 52).
    val targetPx = tabPositions[mode]?.let { c -> underlinePositions[mode]?.let { c + it } }
    val underline = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    var underlinePlaced by remember { mutableStateOf(false) }
    // Snap the underline into place the first time, then animate it between tabs.
    LaunchedEffect(targetPx) {
        // A null target means the tabs are not placed yet; the effect restarts once placement
        // fills the maps and changes targetPx.
        val target = targetPx ?: return@LaunchedEffect
        if (underlinePlaced) {
            // A damping ratio below 1 lets the underline overshoot slightly before settling.
            underline.animateTo(target, spring(dampingRatio = 0.85f, stiffness = 440f))
        } else {
            underline.snapTo(target)
            // Until this flag is set the underline is not drawn, so it never shows at Offset.Zero
            // before its first target is known.
            underlinePlaced = true
        }
    }
    Box {
        Row(horizontalArrangement = Arrangement.spacedBy(28.dp)) {
            // A mode matching neither key leaves targetPx null, so no underline appears.
            listOf("login" to "登录", "register" to "注册").forEach { (key, label) ->
                val selected = mode == key
                Column(
                    modifier = Modifier
                        .heightIn(min = TingSize.primary)
                        .onPlaced { coords ->
                            tabPositions[key] = coords.positionInParent()
                        }
                        .selectable(
                            selected = selected,
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            role = Role.Tab,
                            onClick = { onSelect(key) },
                        ),
                    verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(label, color = if (selected) colors.text else colors.text3, fontSize = TingFont.title, fontWeight = FontWeight.Bold)
                    // The slot is the same 24 by 4 dp as the moving underline, so the underline
                    // covers it exactly.
                    Spacer(Modifier.width(24.dp).height(4.dp).onPlaced { coords ->
                        underlinePositions[key] = coords.positionInParent()
                    })
                }
            }
        }
        if (underlinePlaced) {
            // The underline is drawn after the Row so it sits on top. Its offset lambda reads the
            // animated value during placement rather than composition.
            Box(
                modifier = Modifier
                    .offset { IntOffset(underline.value.x.roundToInt(), underline.value.y.roundToInt()) }
                    .width(24.dp)
                    .height(4.dp)
                    .background(colors.primary, CircleShape)
            )
        }
    }
}
