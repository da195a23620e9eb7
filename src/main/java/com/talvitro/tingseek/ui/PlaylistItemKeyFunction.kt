package com.talvitro.tingseek.ui

class PlaylistItemKeyFunction(
    val key: (Int, Track) -> Any,
    val items: List<Track>,
) : (Int) -> Any {
    /**
     * Throws for an index outside items. Otherwise the key comes from both position and track.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
