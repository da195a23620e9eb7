/*
 * Shows the current toast from the Toaster singleton as a card centered over the full screen, and
 * hides it on a timer. ToastHost reads Toaster.current, which is Compose state, so each show call
 * recomposes it. The timer is keyed on the toast id, so it restarts for every new toast. The card
 * clears the shared state itself, either when it is clicked or when its timer runs out. The host
 * must be in the composition for show calls to appear.
 */
package com.talvitro.tingseek.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import kotlinx.coroutines.delay

/** 应用内浮层 Toast。
 *
 * 任意交互 `Toaster.show(msg)` 即出现；
 * 自动按 msg 关键词分级配色，默认 2.4s 自动消失；有 onClick 时点击触发。 */

/** 渲染宿主 + 自动消失。 */
@Composable
fun ToastHost() {
    // Reading the state here subscribes ToastHost to it, so setting Toaster.current anywhere
    // recomposes this host.
    val data = Toaster.current
    // 每次出现新 toast（id 变）就按其 seconds 启动计时，到点收起（仅当 id 未变）
    LaunchedEffect(data?.id) {
        // After dismissal the key becomes null and the effect still launches, so this return ends
        // it without scheduling anything.
        data ?: return@LaunchedEffect
        // Seconds are converted to milliseconds and truncated, so the default 2.4 gives a delay of
        // 2400 ms.
        delay((data.seconds * 1000).toLong())
        if (Toaster.current?.id == data.id) Toaster.current = null
    }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // 入场：淡入并从 0.85 倍缩放到原尺寸
        AnimatedVisibility(
            visible = data != null,
            enter = fadeIn() + scaleIn(initialScale = 0.85f),
            exit = fadeOut()
        ) {
            // AnimatedVisibility keeps composing this content while the exit runs, when data may
            // already be null, so this guard is needed before reading fields.
            if (data != null) {
                // clickable is added only when onClick is set, so plain toasts do not take taps. A
                // tap runs the callback first and then clears the toast. Background, border and
                // clickable come before padding, so the whole padded card is the hit area.
                val cardModifier = Modifier
                    .widthIn(min = 170.dp, max = 300.dp)
                    .background(Ting.surface2, RoundedCornerShape(20.dp))
                    .border(1.5.dp, data.kind.color.copy(alpha = 0.55f), RoundedCornerShape(20.dp))
                    .let { mod ->
                        data.onClick?.let { click ->
                            mod.clickable { click(); Toaster.current = null }
                        } ?: mod
                    }
                    .padding(horizontal = 26.dp, vertical = 22.dp)
                Column(
                    modifier = cardModifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The glyph and the border tint both come from data.kind, so they always
                    // match.
                    Text(
                        text = data.kind.glyph,
                        color = data.kind.color,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Long messages wrap and stay centered within the 300 dp maximum card width.
                    Text(
                        text = data.msg,
                        color = Ting.text,
                        fontSize = TingFont.callout,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 10.dp)
                    )
                }
            }
        }
    }
}
