/*
 * Compose disposal hook: when the effect leaves composition, it stops all audio and then releases
 * the player.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.DisposableEffectResult

import com.talvitro.tingseek.audio.AudioManager

/** 离开页统一停止播放并释放播放器资源。 */
class AudioDisposable(private val audio: AudioManager) : DisposableEffectResult {
    override fun dispose() {
        audio.stopAll()
        audio.release()
    }
}
