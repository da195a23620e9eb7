/*
 * Compose building blocks for settings screens: a rounded card that stacks rows vertically, and a
 * row that shows a title with an optional subtitle, a trailing value and a chevron, and that
 * reacts to taps. A clipboard helper and two small state setters sit alongside them.
 */
package com.talvitro.tingseek.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.TingRadius

/**
 * Puts the text on the system clipboard as plain text labelled "userId", then shows a toast. The
 * cast expects the context to supply the clipboard service.
 */
private fun copyUserId(context: android.content.Context, text: String) {
    val manager = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
    manager.setPrimaryClip(ClipData.newPlainText("userId", text))
    Toaster.show("账号已复制")
}

/**
 * Wraps its content in one full-width card with the surface color and the card corner radius.
 * Children run in ColumnScope, so each row stacks below the previous one.
 */
@Composable
fun SettingsGroup(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Ting.surface, RoundedCornerShape(TingRadius.card))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        content = content,
    )
}

@Composable
fun SettingsRow(
    title: String,
    value: String? = null,
    sub: String? = null,
    chevron: Boolean = false,
    danger: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // Adds clickable only when a handler is given, so rows without one show no ripple and take no
    // taps.
    val clickModifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // The minimum height is 56dp, or 70dp when a subtitle adds a second line. Taller content still
    // grows the row.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = if (sub == null) 56.dp else 70.dp)
            .then(clickModifier),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all remaining width, which pushes the value and chevron
        // to the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = if (danger) Ting.low else Ting.text, fontSize = TingFont.subhead, fontWeight = FontWeight.SemiBold)
            if (sub != null) Text(sub, color = Ting.text2, fontSize = TingFont.footnote)
        }
        if (value != null) Text(value, color = Ting.text2, fontSize = TingFont.subhead)
        if (chevron) ChevronRight()
    }
}

/**
 * Assigning through the state makes any composable that reads it recompose.
 */
private fun MutableState<String>.setStateText(value: String) { this.value = value }
private fun MutableLongState.setStateLong(value: Long) { longValue = value }

// Scales a point of the crown outline by the icon size.
private fun crownOffsetAdjusted(scale: Float, x: Float, y: Float) = Offset(x * scale, y * scale)
