/*
 * Turns a per-item key lambda into an index lookup over the captured items list.
 */
package com.talvitro.tingseek.ui

import com.talvitro.tingseek.net.WordBookItem

class ListItemKey(
    private val key: (WordBookItem) -> Any,
    private val items: List<WordBookItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
