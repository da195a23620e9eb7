/*
 * Turns a key function of (index, item) into one of index alone, looking the item up in items.
 */
package com.talvitro.tingseek.ui

class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = key(i, items[i])
}
