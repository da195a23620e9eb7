/*
 * A suspending wrapper that returns the media cache's current total size in bytes.
 */
package com.talvitro.tingseek.ui

import com.talvitro.tingseek.audio.MediaCache

internal suspend fun loadAudioCacheBytes(): Long {
    return MediaCache.totalBytes()
}
