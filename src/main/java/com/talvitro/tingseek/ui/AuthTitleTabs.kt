/*
 * Draws the top of an authentication screen: a title row whose two tabs switch between "login" and
 * "register" modes, plus a styled single-line input for form fields. Neither composable owns its
 * value. The current mode or text comes in as a parameter, and each change goes back out through a
 * callback, so the parent must store the value and pass it back for the screen to update.
 * HintField keeps only its own cursor and focus state.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.TingRadius
import com.talvitro.tingseek.ui.theme.TingSize
import com.talvitro.tingseek.ui.theme.TingSpacing

/**
 * The title has weight 1f, so it fills the remaining width and pushes the two tabs to the right
 * end of the row.
 */
@Composable
private fun AuthTitleTabs(mode: String, onChange: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text("TingSeek", color = Ting.primaryInk, fontSize = TingFont.title3, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f))
        // A tab is marked selected only when mode equals its key exactly, so any other mode string
        // leaves both tabs unselected; the trailing lambda reports that key through onChange.
        TabButton("登录", mode == "login") { onChange("login") }
        Spacer(Modifier.width(TingSpacing.md))
        TabButton("注册", mode == "register") { onChange("register") }
    }
}

/**
 * password switches both the keyboard type and the masking. A non-null focusRequester is attached
 * to the field so the caller can move focus into it.
 */
@Composable
private fun HintField(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    icon: Int,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    focusRequester: FocusRequester? = null,
    imeAction: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {},
) {
    // Updated by onFocusChanged below; it drives the border and the icon tint.
    val focused = remember { mutableStateOf(false) }

    // Holds the text together with its cursor and selection, which a plain String parameter would
    // not keep between recompositions.
    @Suppress("DEPRECATION") var f by remember { mutableStateOf(TextFieldValue(value)) }
    // Resets only when the caller's value differs from the local text. For example, if the parent
    // clears "abc" to "", the field becomes empty with the cursor at 0. After normal typing the
    // echoed value already matches, so the user's cursor is kept.
    LaunchedEffect(value) { if (f.text != value) f = TextFieldValue(value, TextRange(value.length)) }
    // Only the Done and Search IME actions call onDone, so with the default Next action onDone is
    // never called from here.
    BasicTextField(
        value = f,
        onValueChange = { f = it; onChange(f.text) },
        singleLine = true,
        textStyle = TextStyle(fontSize = TingFont.body, color = Ting.text),
        keyboardOptions = KeyboardOptions(imeAction = imeAction, keyboardType = if (password) KeyboardType.Password else KeyboardType.Text),
        keyboardActions = KeyboardActions(onDone = { onDone() }, onSearch = { onDone() }),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = modifier.fillMaxWidth().onFocusChanged { focused.value = it.isFocused }
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
        cursorBrush = SolidColor(Ting.primary),
        // Rounded row with the icon and a hint shown while the field is empty
        decorationBox = { inner ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(TingSize.primaryTall)
                    .background(Ting.bg, RoundedCornerShape(TingRadius.large))
                    .then(if (focused.value) Modifier.border(1.5.dp, Ting.primary, RoundedCornerShape(TingRadius.large)) else Modifier)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Image(painterResource(icon), null, Modifier.size(20.dp), colorFilter = ColorFilter.tint(if (focused.value) Ting.primaryInk else Ting.text3))
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // The hint depends on the caller's value, not the local text. It is declared
                    // before inner, so the text and cursor are drawn over it.
                    if (value.isEmpty()) Text(hint, color = Ting.text3, fontSize = TingFont.subhead)
                    inner()
                }
            }
        },
    )
}
