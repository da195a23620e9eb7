/*
 * Draws a modal coach card over a dimmed full-screen scrim and walks the user through three fixed
 * tips, one at a time. A single remembered index picks the tip to show, drives the dot indicator
 * and decides whether the bottom button advances or finishes. The only way out is the onDismiss
 * callback, reached from the skip link or from the button on the last tip. Nothing here hides the
 * overlay itself, so the caller must stop composing it when onDismiss fires.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.R
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.TingRadius
import com.talvitro.tingseek.ui.theme.TingSize

/** First-run coach shown over the lesson page. */
@Composable
fun LessonOnboardingOverlay(onDismiss: () -> Unit) {
    // Index into steps. It uses plain remember, not rememberSaveable, so it returns to 0 whenever
    // this composable leaves and re-enters composition or the activity is recreated.
    var step by remember { mutableIntStateOf(0) }
    // Built once per composition with no keys. Its size sets the dot count and the lastIndex that
    // switches the button from advancing to dismissing.
    val steps = remember {
        listOf(
            Step(
                icon = R.drawable.ic_arrow_right,
                title = "滑动或点顶部圆点切换阶段",
                body = "「介绍・精听・逐句・整段・复盘」五个阶段，随时可以跳回去再看看。",
            ),
            Step(
                icon = R.drawable.speaker,
                title = "跟读录音后，点「测」打分",
                body = "录完不会自动打分，点一下「测本句」/「测全段」才会给出准确度、流利度等评分。",
            ),
            Step(
                icon = R.drawable.ic_refresh,
                title = "复盘页能看学习前后对比",
                body = "最后一步可以回听「学习前」和「学习后」的录音，感受自己的进步。",
            ),
        )
    }
    // step stays within 0..lastIndex because the button only increments it while it is below
    // lastIndex, so this lookup stays in range.
    val current = steps[step]
    // Kept across recompositions and paired with a null indication, so taps on the scrim are
    // swallowed without a ripple.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            // Consume all pointers so the coach is modal.
            .clickable(interactionSource = interactionSource, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters: outer 32dp padding, then the 320dp width cap, then clip and
        // background so the surface gets rounded corners, then 24dp inner padding. On a 400dp-wide
        // screen the card is min(400 - 64, 320) = 320dp wide.
        Column(
            modifier = Modifier
                .padding(horizontal = 32.dp)
                .widthIn(max = 320.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(TingRadius.card))
                .background(Ting.surface)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "新手提示",
                    color = Ting.text2,
                    fontSize = TingFont.footnote,
                    fontWeight = FontWeight.SemiBold
                )
                // The weighted spacer pushes the skip link to the right edge.
                Spacer(Modifier.weight(1f))
                // Skip dismisses from any step without advancing through the rest.
                Text(
                    "跳过",
                    color = Ting.text2, fontSize = TingFont.footnote,
                    modifier = Modifier.clickable(onClick = onDismiss)
                )
            }

            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(Ting.primaryDim, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative, so it has no content description, and the tint recolours
                // the drawable to the theme's primary ink.
                Image(
                    painter = painterResource(current.icon),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    colorFilter = ColorFilter.tint(Ting.primaryInk),
                )
            }

            Text(
                current.title,
                color = Ting.text,
                fontSize = TingFont.title3,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                current.body,
                color = Ting.text2, fontSize = TingFont.callout,
                textAlign = TextAlign.Center,
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One dot per step. The current dot widens to 16dp, and CircleShape on a 16x6 box
                // gives it a pill shape.
                steps.indices.forEach { index ->
                    Box(
                        modifier = Modifier
                            .height(6.dp)
                            .width(if (index == step) 16.dp else 6.dp)
                            .background(
                                if (index == step) {
                                    Ting.primaryInk
                                } else {
                                    Ting.text3.copy(alpha = 0.4f)
                                },
                                CircleShape,
                            ),
                    )
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TingSize.primary)
                    .background(
                        Ting.primary,
                        RoundedCornerShape(TingRadius.medium)
                    )
                    .clickable {
                        // With three steps, lastIndex is 2. Taps move step from 0 to 1 and from 1
                        // to 2, and a tap at 2 calls onDismiss instead of incrementing.
                        if (step < steps.lastIndex) step++ else onDismiss()
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Uses the same condition as the click handler, so the label reads "next" on
                // earlier steps and "start learning" on the last one.
                Text(
                    if (step < steps.lastIndex) "下一步" else "开始学习",
                    color = Color.White, fontSize = TingFont.callout,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
