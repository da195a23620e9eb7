package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState

// Plays every pair in order; stops without resetting if a pair reports it was interrupted.
internal suspend fun playAllPairs(m: LessonModel, currentIdx: MutableState<Int>) {
    for (i in 0 until m.total) if (!playPair(m, currentIdx, i)) return
    // Reached only when every pair finished uninterrupted, so playback restarts from the first
    // pair.
    currentIdx.value = 0
}
