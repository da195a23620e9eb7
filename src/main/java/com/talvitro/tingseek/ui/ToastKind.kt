/*
 * Pairs each toast kind with a color from the Ting theme and a one-character glyph.
 */
package com.talvitro.tingseek.ui

import androidx.compose.ui.graphics.Color
import com.talvitro.tingseek.ui.theme.Ting

enum class ToastKind(val color: Color, val glyph: String) {
    Info(Ting.primary, "ℹ"),
    Success(Ting.good, "✓"),
    Warn(Ting.highlight, "!"),
    Error(Ting.low, "✕"),
}
