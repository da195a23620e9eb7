/*
 * Turns a per-item content-type lambda into an index lookup by reading items[index] from the
 * captured list.
 */
package com.talvitro.tingseek.ui

import com.talvitro.tingseek.net.WordBookItem

class ListItemContentType(
    private val contentType: (WordBookItem) -> Any?,
    private val items: List<WordBookItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
