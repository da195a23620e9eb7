/*
 * Maps a tap on the dock bar to a seek position in the track, ignoring taps until both the
 * duration and the measured bar width are positive.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun dockTapHandler(
    dur: Double,
    onSeekTo: (Double) -> Unit,
    barW: MutableIntState,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures { offset ->
        if (dur > 0 && barW.intValue > 0) {
            // A tap at x=150 on a 100-pixel bar clamps to 1, seeking to dur.
            val frac = (offset.x / barW.intValue).coerceIn(0f, 1f)
            onSeekTo(frac * dur)
        }
    }
}
