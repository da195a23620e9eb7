package com.talvitro.tingseek

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Consumes every pointer event so touches don't reach the content underneath.
internal val AppRootPointerHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        // The loop never ends by itself; it stops only when the pointer input scope is cancelled.
        while (true) {
            val event = awaitPointerEvent()
            event.changes.forEach { it.consume() }
        }
    }
}
