/*
 * Draws an animated loading screen: fifteen rounded bars pulse in a travelling sine wave behind
 * two stacked words, with a caption underneath. A single spring value, enter, drives the fade-in
 * of the bars and words and slides the words in from opposite sides. A separate infinite phase
 * value drives the bar heights.
 */
package com.talvitro.tingseek.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvitro.tingseek.ui.theme.TingFont

import kotlin.math.sin

/**
 * Bar heights as fractions of the canvas width, so the shape scales with the canvas; for example
 * 760/1024 is about 0.74 of the width.
 */
private val BARS = listOf(220f, 380f, 300f, 520f, 420f, 640f, 500f, 760f, 560f, 700f, 440f, 560f, 320f, 420f, 260f)
    .map { it / 1024f }

@Composable
fun BrandLoadingView(modifier: Modifier = Modifier) {
    // Starts false and is flipped only after the first composition, so the spring below has a 0 to
    // 1 change to animate instead of starting at 1.
    var entered by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { entered = true }
    // A damping ratio below 1 lets enter pass 1 briefly, so the words overshoot slightly before
    // they settle.
    val enter by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.82f, stiffness = 200f),
        label = "brandEnter"
    )
    val transition = rememberInfiniteTransition(label = "brandWave")
    // Runs linearly from 0 to 2π every 1500 ms and restarts, so each bar completes one full height
    // cycle per loop.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = (Math.PI * 2).toFloat(),
        animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing)),
        label = "brandPhase"
    )
    // The semantics description gives screen readers one label for the drawn, text-free bar
    // animation.
    Column(
        modifier = modifier.semantics { contentDescription = "TingSeek 正在准备课程" },
        verticalArrangement = Arrangement.spacedBy(36.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(Modifier.size(260.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(260.dp).alpha(enter)) {
                // Both sizes scale with the width. On a 260 px canvas the bar width is about 11.7
                // and the gap is 4, giving a total of about 231 px.
                val barWidth = size.width * 46f / 1024f
                val gap = size.width * 4f / 260f
                val totalWidth = BARS.size * barWidth + (BARS.size - 1) * gap
                // Starts half the spare width in from the left so the row is centred, at about
                // 14.4 px on a 260 px canvas.
                var x = (size.width - totalWidth) / 2f
                // The wave factor spans 0.55 to 1.15, and each bar lags the previous one by 0.5
                // rad. The tallest bar peaks near 0.74 × 260 × 1.15 ≈ 222 px, which stays inside
                // 260 px.
                BARS.forEachIndexed { i, bar ->
                    val wave = 0.55f + 0.6f * (0.5f + 0.5f * sin(phase - i * 0.5f))
                    val barHeight = size.width * bar * wave
                    // Centres each bar vertically, so it grows up and down equally.
                    val top = (size.height - barHeight) / 2f
                    drawRoundRect(
                        color = Color.White.copy(alpha = 0.30f),
                        topLeft = Offset(x, top),
                        size = Size(barWidth, barHeight),
                        cornerRadius = CornerRadius(barWidth / 2f)
                    )
                    x += barWidth + gap
                }
            }
            // The words share the enter alpha with the bars, so everything fades in together.
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).alpha(enter),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                val wordStyle = TextStyle(
                    color = Color.White,
                    fontSize = 76.171875.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = (76.171875f * 0.86f).sp,
                    shadow = Shadow(Color(0x38962D00), Offset(0f, 6f), blurRadius = 16f),
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                    lineHeightStyle = LineHeightStyle(
                        alignment = LineHeightStyle.Alignment.Center,
                        trim = LineHeightStyle.Trim.Both
                    )
                )
                // Starts 28 dp to the left and reaches 0 once enter reaches 1.
                Text(
                    "Ting",
                    modifier = Modifier.offset(x = (-28f * (1f - enter)).dp),
                    style = wordStyle
                )
                // fillMaxWidth with TextAlign.End pins this word to the right edge. It starts 28
                // dp to the right, mirroring the first word.
                Text(
                    "Seek",
                    modifier = Modifier.fillMaxWidth().offset(x = (28f * (1f - enter)).dp),
                    textAlign = TextAlign.End,
                    style = wordStyle
                )
            }
        }
        // This caption takes no enter alpha or offset, so it shows at full strength from the first
        // frame.
        Text("课程正在准备中", color = Color.White.copy(alpha = 0.92f), fontSize = TingFont.subhead)
    }
}
