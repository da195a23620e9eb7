/*
 * Draws a small outline icon for each tab kind. TabIcon gives a Canvas of the requested size and
 * hands its DrawScope to drawTabIcon. drawTabIcon builds one Path in a 24-unit grid, scaling each
 * coordinate by the canvas width. It then strokes that Path once, so every glyph is outlined
 * rather than filled.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// 24×24 glyphs drawn with Compose Canvas, scaled to the requested size.
@Composable
fun TabIcon(kind: TabIconKind, color: Color, size: Dp = 23.dp) {
    Canvas(modifier = Modifier.size(size)) {
        drawTabIcon(color, kind)
    }
}

private fun DrawScope.drawTabIcon(color: Color, kind: TabIconKind) {
    // This is the pixels per grid unit, read from the width only; Modifier.size makes the canvas
    // square. For example, a 48 px canvas gives s = 2, so grid point 12 lands at 24 px.
    val s = size.width / 24f
    fun p(x: Float, y: Float) = Offset(x * s, y * s)

    val path = Path()
    when (kind) {
        TabIconKind.Home -> { // a small house mark
            // The roof is an open polyline. The next moveTo starts the walls as a separate
            // subpath, so the roof and walls are not joined.
            path.moveTo(4f * s, 11.2f * s); path.lineTo(12f * s, 4.5f * s); path.lineTo(20f * s, 11.2f * s)
            path.moveTo(6.4f * s, 9.8f * s); path.lineTo(6.4f * s, 19.5f * s); path.lineTo(17.6f * s, 19.5f * s); path.lineTo(17.6f * s, 9.8f * s)
        }
        TabIconKind.Create -> { // a plus in a rounded square
            // The rounded square is its own closed subpath. The two bars of the plus start with
            // fresh moveTo calls, so they are not connected to the square.
            path.addRoundRect(RoundRect(
                4.5f * s, 4.5f * s, 19.5f * s, 19.5f * s, CornerRadius(4.5f * s)))
            path.moveTo(12f * s, 9.2f * s); path.lineTo(12f * s, 14.8f * s)
            path.moveTo(9.2f * s, 12f * s); path.lineTo(14.8f * s, 12f * s)
        }
        TabIconKind.Star -> { // a star
            // These ten points alternate between outer tips and inner corners, starting at the top
            // tip.
            val pts = listOf(12f to 4.6f, 14.35f to 9.36f, 19.6f to 10.13f, 15.8f to 13.83f,
                16.7f to 19.06f, 12f to 16.59f, 7.3f to 19.06f, 8.2f to 13.83f, 4.4f to 10.13f, 9.65f to 9.36f)
            path.moveTo(pts[0].first * s, pts[0].second * s)
            // The first point is skipped because moveTo already used it, and close() then joins
            // the last point back to the top.
            pts.drop(1).forEach { (px, py) -> path.lineTo(px * s, py * s) }
            path.close()
        }
        TabIconKind.Book -> { // a book
            // This draws two closed subpaths: the cover with curved lower-left corners, then the
            // page block along the bottom.
            path.moveTo(5.5f * s, 5.2f * s); path.quadraticTo(5.5f * s, 3f * s, 7.7f * s, 3f * s); path.lineTo(18.5f * s, 3f * s); path.lineTo(18.5f * s, 17.4f * s); path.lineTo(7.7f * s, 17.4f * s); path.quadraticTo(5.5f * s, 17.4f * s, 5.5f * s, 19.6f * s); path.close()
            path.moveTo(5.5f * s, 19.6f * s); path.quadraticTo(5.5f * s, 17.4f * s, 7.7f * s, 17.4f * s); path.lineTo(18.5f * s, 17.4f * s); path.lineTo(18.5f * s, 21f * s); path.lineTo(7.7f * s, 21f * s); path.quadraticTo(5.5f * s, 21f * s, 5.5f * s, 18.8f * s); path.close()
        }
    }
    // The stroke width also scales with s, so it stays 1.8 grid units; at s = 2 it is 3.6 px.
    drawPath(path, color, style = Stroke(width = 1.8f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
}
