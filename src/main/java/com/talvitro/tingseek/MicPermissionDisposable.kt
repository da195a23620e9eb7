/*
 * Unbinds the activity from MicPermission when its Compose effect is disposed; a null activity
 * makes disposal a no-op.
 */
package com.talvitro.tingseek

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import com.talvitro.tingseek.audio.MicPermission

class MicPermissionDisposable(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.let { MicPermission.unbind(it) }
    }
}
