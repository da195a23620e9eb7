package com.talvitro.tingseek.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Keeps the quote line's pressed state set while a press is held down.
internal fun quotePressGesture(pressed: MutableState<Boolean>): suspend PressGestureScope.(Offset) -> Unit = {
    pressed.value = true
    tryAwaitRelease()
    pressed.value = false
}
