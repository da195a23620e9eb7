/*
 * Provides Compose helpers and TingField, a single-line text input. The helpers record a child's
 * position within its parent into a shared map keyed by tab name, forward a tab selection, and
 * round an animated offset to whole pixels. TingField keeps its own focus flag, set by
 * onFocusChanged, which colors the rounded border and collapses the leading icon. The caller owns
 * the text and gets every edit through onValueChange. Password mode masks the text and requests a
 * password keyboard.
 */
package com.talvitro.tingseek.ui

import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont

/**
 * Writes on every global positioning callback and overwrites any earlier entry for the same tab.
 * Because the map is snapshot state, composables reading it recompose when an offset changes.
 */
internal fun Modifier.recordTabPosition(tab: String, positions: SnapshotStateMap<String, Offset>): Modifier = onGloballyPositioned { positions[tab] = it.positionInParent() }

/**
 * Passes the tab name through unchanged, with no check against the current tab, so selecting the
 * same tab again calls onTabSelect again.
 */
internal fun invokeTabSelect(tab: String, onTabSelect: (String) -> Unit) {
    onTabSelect(tab)
}

/**
 * Records the same parent-relative offset as recordTabPosition. If both are given the same map and
 * tab key, whichever callback runs later wins.
 */
internal fun Modifier.recordIndicatorPosition(tab: String, positions: SnapshotStateMap<String, Offset>): Modifier = onGloballyPositioned { coordinates -> positions[tab] = coordinates.positionInParent() }

/**
 * Rounds each component of the current animated value to the nearest integer, e.g. Offset(10.4f,
 * 7.6f) becomes IntOffset(10, 8).
 */
internal fun Animatable<Offset, *>.animatedOffset(density: Density): IntOffset = value
    .round()

@Composable
internal fun TingField(value: String, onValueChange: (String) -> Unit, placeholder: String, @DrawableRes icon: Int, modifier: Modifier = Modifier, isPassword: Boolean = false, focusRequester: FocusRequester? = null, imeAction: ImeAction = ImeAction.Default, onImeAction: () -> Unit = {}) {
    // Remembered across recompositions and written only by onFocusChanged, so it stays false until
    // the focus system reports this field as focused.
    var focused by remember { mutableStateOf(false) }
    val textStyle = TextStyle(
        color = Ting.text,
        fontSize = TingFont.subhead
    )
    // The focusRequester modifier is chained in only when one is supplied, so callers can move
    // focus here. Only the Go and Next keyboard actions call onImeAction; other actions such as
    // Done or Search have no handler here. The decoration row draws the background, border and
    // padding around the editable text.
    BasicTextField(value, onValueChange, modifier = modifier.then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier).onFocusChanged { f -> focused = f.isFocused }, singleLine = true, textStyle = textStyle, cursorBrush = SolidColor(Ting.primary), visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None, keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text, imeAction = imeAction), keyboardActions = KeyboardActions(onGo = { onImeAction() }, onNext = { onImeAction() }), decorationBox = { inner -> Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(color = Ting.bgElev).border(width = 1.dp, color = if (focused) Ting.primary else Ting.lineStrong, shape = RoundedCornerShape(14.dp)).padding(all = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon is hidden while the field is focused.
        AnimatedVisibility(visible = !focused, enter = fadeIn() + expandHorizontally(), exit = fadeOut() + shrinkHorizontally()) { Icon(painter = painterResource(id = icon), contentDescription = null, modifier = Modifier.size(16.dp), tint = Ting.textMuted) }
        // Taking all width left over after the icon lets the text area widen when the icon shrinks
        // away on focus.
        Box(modifier = Modifier.weight(weight = 1.0f)) {
            // The placeholder sits beneath the inner text in the same Box and shows only while the
            // value is empty, so the first typed character removes it.
            if (value.isEmpty()) {
                Text(text = placeholder, color = Ting.textMuted, fontSize = TingFont.subhead)
            }
            // The decoration box must call inner exactly once for the editable text and cursor to
            // appear. Calling it after the placeholder draws the text on top.
            inner()
        }
    } })
}
