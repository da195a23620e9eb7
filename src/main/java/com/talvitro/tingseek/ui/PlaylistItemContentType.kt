package com.talvitro.tingseek.ui

class PlaylistItemContentType(
    val items: List<Track>,
) : (Int) -> Any? {
    // The item is still read, but no content type is assigned.
    override fun invoke(index: Int): Any? {
        // Still throws for an index outside items.
        items[index]
        return null
    }
}
