/*
 * Empties the media cache on the IO dispatcher, then publishes the resulting size to Compose
 * state, ends the clearing flag and shows a toast.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.talvitro.tingseek.audio.MediaCache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearAudioCache(
    audioCacheBytes: MutableLongState,
    clearingCache: MutableState<Boolean>,
) {
    // The size is read again after clearing, not assumed to be zero.
    val bytes = withContext(Dispatchers.IO) {
        MediaCache.clear()
        MediaCache.totalBytes()
    }
    audioCacheBytes.longValue = bytes
    clearingCache.value = false
    Toaster.show("音频缓存已清空")
}
