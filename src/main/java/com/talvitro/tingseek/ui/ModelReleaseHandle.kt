/*
 * Releases the model's audio when the Compose effect that returned this handle is disposed.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.DisposableEffectResult

class ModelReleaseHandle(val model: EarTrainingModel) : DisposableEffectResult {
    override fun dispose() { model.audio.release() }
}
