/*
 * Adapts an (index, item) key function into an index-only lookup over items.
 */
package com.talvitro.tingseek.ui

private fun indexedItemKey(
    key: (Int, Any) -> Any, items: List<Any>,
): (Int) -> Any = { i -> key(i, items[i]) }
