/*
 * Wraps content in MaterialTheme. It supplies a light color scheme and a shape set built from the
 * Ting tokens and TingRadius, with Typography taken from the same package. Composables inside the
 * theme read these through MaterialTheme.
 */
package com.talvitro.tingseek.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ============================================================================
//  听寻 —— 主题：把 Ting 设计 token 映射到 Material3 的配色与圆角
// ============================================================================

@Composable
fun TingSeekTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = TingScheme,
        typography = Typography,
        shapes = TingShapes,
        content = content,
    )
}

/**
 * Roles that are not listed keep the lightColorScheme defaults. Errors take the low semantic
 * color, and outlines take hairline.
 */
private val TingScheme = lightColorScheme(
    primary = Ting.primary,
    onPrimary = Color.White,
    background = Ting.bg,
    onBackground = Ting.text,
    surface = Ting.surface,
    onSurface = Ting.text,
    surfaceVariant = Ting.surface2,
    onSurfaceVariant = Ting.text2,
    error = Ting.low,
    outline = Ting.hairline,
)

/**
 * Each Material size takes the next TingRadius step up: extraSmall uses small, small uses medium,
 * medium uses large, and large and extraLarge share card.
 */
private val TingShapes = Shapes(
    extraSmall = RoundedCornerShape(TingRadius.small),
    small = RoundedCornerShape(TingRadius.medium),
    medium = RoundedCornerShape(TingRadius.large),
    large = RoundedCornerShape(TingRadius.card),
    extraLarge = RoundedCornerShape(TingRadius.card),
)
