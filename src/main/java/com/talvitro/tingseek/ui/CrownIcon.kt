/*
 * Draws a scalable, stroked crown icon by mapping fixed grid coordinates into a Canvas path.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

// Crown outline laid out on a 24-unit grid, with a base line under it.
@Composable
private fun CrownIcon(size: Dp, color: Color, line: Float = 1.9f, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        // Fits the grid to the shorter side, so a 48 by 30 pixel canvas gives a scale of 1.25 and
        // the drawing stays aligned to the top left.
        val scale = this.size.minDimension / 24f
        val path = Path().apply {
            moveTo(3.4f * scale, 8.1f * scale)
            listOf(7.7f to 11.4f, 12f to 5.1f, 16.3f to 11.4f, 20.6f to 8.1f, 18.9f to 17.9f, 5.1f to 17.9f)
                .forEach { (x, y) -> lineTo(x * scale, y * scale) }
            close()
            // A new moveTo starts a separate subpath, so the base line is not joined to the closed
            // crown.
            moveTo(5.6f * scale, 18.9f * scale)
            lineTo(18.4f * scale, 18.9f * scale)
        }
        // Stroke width scales with the grid, so a line of 1.9 at scale 2 draws 3.8 pixels wide.
        drawPath(
            path = path,
            color = color,
            style = Stroke(width = line * scale, cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
    }
}
