/*
 * Maps every index to a null content type after bounds-checking items.
 */
package com.talvitro.tingseek.ui

private fun indexedItemContentType(items: List<Any>): (Int) -> Any? =
    { i -> items[i]; null }
