/*
 * Disposal hook for a lesson screen that releases the audio of whichever model the state holds
 * when the effect is disposed.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** 离开课清理音频。 */
class LessonAudioDisposer(
    private val modelState: MutableState<LessonModel?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The state is read at dispose time, so a null model or null audio releases nothing.
        modelState.value?.audio?.release()
    }
}
