/*
 * Draws a tappable list row with a round badge and a two-line title and subtitle, and maps an
 * integer score to one of three theme colors. ResultRow highlights its background and badge when
 * either accent or on is true. When no icon resource is given, on also swaps the play glyph for a
 * pause glyph. scoreColor does not depend on ResultRow.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont

/**
 * icon is a drawable resource id passed to painterResource; null falls back to a text glyph.
 */
@Composable
internal fun ResultRow(
    title: String, sub: String, on: Boolean, accent: Boolean, icon: Int? = null, onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(top = 12.dp)
            .background(if (accent || on) Ting.primaryDim else Ting.surface, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).background(if (accent || on) Ting.primary else Ting.surface2, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // 高亮底色上图标与字符染成白色，否则用正文色。
            val tint = if (accent || on) Color.White else Ting.text
            if (icon != null) {
                Image(
                    painter = painterResource(icon), contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    colorFilter = ColorFilter.tint(tint),
                )
            } else {
                // Only on picks the glyph, so accent alone tints the badge but still shows the
                // play mark.
                Text(if (on) "❚❚" else "▶", color = tint, fontSize = TingFont.callout)
            }
        }
        Column(Modifier.padding(start = 12.dp)) {
            Text(title, color = Ting.text, fontSize = TingFont.callout, fontWeight = FontWeight.SemiBold)
            Text(sub, color = Ting.text2, fontSize = TingFont.footnote)
        }
    }
}

/**
 * Thresholds are checked from high to low, so 95 gives good, 60 gives mid and 59 gives low, with
 * no clamping of the input.
 */
internal fun scoreColor(v: Int): Color = when {
    v >= 90 -> Ting.good
    v >= 60 -> Ting.mid
    else -> Ting.low
}
