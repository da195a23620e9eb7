/*
 * Clears ApiClient.onUnauthorized when the Compose effect that returned this is disposed.
 */
package com.talvitro.tingseek

import androidx.compose.runtime.DisposableEffectResult
import com.talvitro.tingseek.net.ApiClient

class OnUnauthorizedDisposable : DisposableEffectResult {
    override fun dispose() {
        ApiClient.onUnauthorized = null
    }
}
