/*
 * Adapts a key function over index and track into an index-only lookup against a fixed track list.
 */
package com.talvitro.tingseek.ui

/** 播放列表里的一课。 */
typealias Track = com.talvitro.tingseek.audio.AudioManager.LoopTrack

class PlaylistItemKeyFunction(
    val key: (Int, Track) -> Any,
    val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
