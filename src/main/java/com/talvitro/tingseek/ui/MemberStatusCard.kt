/*
 * Renders a membership card from the member in `AppState.me`. An active flag is derived from the
 * member's remaining days, and it switches the card between a gold-toned palette and the neutral
 * theme colors. An active card shows the day count, or a lifetime label when `daysLeft` is null;
 * an inactive card shows an invitation to subscribe. A Canvas-drawn crown appears large and faint
 * behind the content and small beside the title. The bottom account row shows the member id and
 * copies it to the clipboard with a toast when tapped.
 */
package com.talvitro.tingseek.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitro.tingseek.R
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.TingRadius
import com.talvitro.tingseek.ui.theme.TingSize

@Composable
internal fun MemberStatusCard(state: AppState) {
    val context = LocalContext.current
    val me = state.me
    val daysLeft = me?.daysLeft
    // Active needs a member plus either no expiry (`daysLeft` null) or a positive count:
    // `daysLeft` 12 is active, 0 or -3 is inactive, and a null `me` is inactive whatever else
    // holds.
    val active = me != null && (daysLeft == null || daysLeft > 0)
    val gold = Color(0xFF8A6A1E)
    val amberDeep = Color(0xFF6B4E08)
    // Every color below is chosen once from `active`, so all child texts and chips switch palette
    // together.
    val fg = if (active) amberDeep else Ting.text
    val muted = if (active) gold else Ting.text2
    val chipFg = if (active) Color(0xFF7A5307) else Ting.text2
    val chipBg = if (active) Color.White.copy(alpha = 0.7f) else Ting.surface2
    val crownColor = if (active) Color(0xFFC99012).copy(alpha = 0.10f) else Ting.text3.copy(alpha = 0.06f)
    val statusLabel = "有效期剩余"

    // The clip comes before the background so the gradient or surface fill follows the rounded
    // card corners.
    Box(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(TingRadius.card)).then(
            if (active) Modifier.background(Brush.linearGradient(listOf(Color(0xFFFDF4DC), Color(0xFFFAEDCB)))) else Modifier.background(Ting.surface)
        )
    ) {
        // Drawn first, this crown sits behind the Column; the TopEnd offset pushes it past the
        // right and top edges, and the Box clip crops the overflow.
        CrownIcon(size = 190.dp, color = crownColor, strokeScale = 1.1f, modifier = Modifier.align(Alignment.TopEnd).offset(x = 34.dp, y = (-18).dp))
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                CrownIcon(size = 19.dp, color = fg)
                // `weight(1f)` takes the leftover width, which pushes the status chip to the row's
                // end.
                Text("TingSeek 会员", modifier = Modifier.weight(1f), color = fg, fontSize = TingFont.subhead, fontWeight = FontWeight.Bold)
                Box(modifier = Modifier.height(TingSize.chip).background(chipBg, CircleShape).padding(horizontal = 9.dp), contentAlignment = Alignment.Center) {
                    Text(if (active) "已开通" else "未开通", color = chipFg, fontSize = TingFont.footnote, fontWeight = FontWeight.Bold)
                }
            }
            if (active) {
                Column(modifier = Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A null `daysLeft` shows the lifetime label in place of a number. Tabular
                        // digits keep each digit the same width as the count changes.
                        Text(daysLeft?.toString() ?: "终身", color = Ting.amberInk, fontSize = TingFont.display, fontWeight = FontWeight.ExtraBold, letterSpacing = (-1.6).sp, style = androidx.compose.ui.text.TextStyle(fontFeatureSettings = "tnum"))
                        // The unit text is added only beside a number; the Row aligns to the
                        // bottom and the padding lifts the unit off the large digits' lower edge.
                        if (daysLeft != null) Text("天", modifier = Modifier.padding(bottom = 8.dp), color = Ting.amberInk, fontSize = TingFont.title3, fontWeight = FontWeight.Bold)
                    }
                    // The caption follows the same null test as the number above it, so lifetime
                    // members never see the remaining-days label.
                    Text(if (daysLeft == null) "永久有效" else statusLabel, color = muted, fontSize = TingFont.footnote)
                }
            } else {
                Column(modifier = Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("开启完整学习体验", color = Ting.text, fontSize = TingFont.title2, fontWeight = FontWeight.Bold)
                    Text("开通后解锁全部学习内容", color = Ting.text2, fontSize = TingFont.footnote)
                }
            }
            // Clicks are enabled only for a non-null id, and `copyMemberId` also returns on a
            // blank id. `clickable` sits before the horizontal padding, so the padded edges are
            // tappable too.
            Row(
                modifier = Modifier.padding(top = 18.dp).fillMaxWidth().height(42.dp)
                    .background(if (active) Color.White.copy(alpha = 0.62f) else Ting.bg, RoundedCornerShape(TingRadius.medium))
                    .clickable(enabled = me?.id != null) { copyMemberId(context, me?.id) }.padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text("账号", color = muted, fontSize = TingFont.footnote)
                // `fill = false` lets a long id shrink and ellipsize without stretching, so the
                // copy icon stays right after the text.
                Text(me?.id ?: "未登录", modifier = Modifier.weight(1f, fill = false), color = muted, fontSize = TingFont.footnote, maxLines = 1, overflow = TextOverflow.Ellipsis, style = androidx.compose.ui.text.TextStyle(fontFeatureSettings = "tnum"))
                // The copy icon appears under the same non-null test that enables the click.
                if (me?.id != null) Image(painterResource(R.drawable.ic_copy), contentDescription = null, modifier = Modifier.size(12.dp), colorFilter = ColorFilter.tint(muted))
            }
        }
    }
}

/**
 * Path points are fractions of the canvas width and height, so the shape scales with `size`. The
 * stroke width stays a fixed 2.3 px times `strokeScale`, so the 190dp crown gets 2.53 px lines.
 */
@Composable
private fun CrownIcon(size: Dp, color: Color, strokeScale: Float = 1f, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val path = Path().apply {
            // Starting at the left tip, the path zigzags through two dips to three peaks, with the
            // tallest at the center at 19% of the height. It then drops to the base corners at 70%
            // height, and `close` joins back to the left tip.
            moveTo(w * 0.12f, h * 0.31f); lineTo(w * 0.32f, h * 0.55f); lineTo(w * 0.50f, h * 0.19f); lineTo(w * 0.68f, h * 0.55f); lineTo(w * 0.88f, h * 0.31f)
            lineTo(w * 0.80f, h * 0.70f); lineTo(w * 0.20f, h * 0.70f); close()
        }
        drawPath(path, color, style = Stroke(width = 2.3f * strokeScale, cap = StrokeCap.Round, join = StrokeJoin.Round))
        // A separate bar at 81% height spans the same 20% to 80% width as the crown's base.
        drawLine(color, Offset(w * 0.20f, h * 0.81f), Offset(w * 0.80f, h * 0.81f), strokeWidth = 2.3f * strokeScale, cap = StrokeCap.Round)
    }
}

/**
 * Returns early on a null or blank id. Otherwise it puts the id on the clipboard as plain text
 * under the label `tingseek_id` and shows a short toast confirming the copy.
 */
private fun copyMemberId(context: Context, id: String?) {
    if (id.isNullOrBlank()) return
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("tingseek_id", id))
    android.widget.Toast.makeText(context, "已复制账号 ID", android.widget.Toast.LENGTH_SHORT).show()
}
