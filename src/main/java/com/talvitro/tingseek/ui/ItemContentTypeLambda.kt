/*
 * Returns null as the content type for every index, reading items[i] but never using it.
 */
package com.talvitro.tingseek.ui

class ItemContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    @Suppress("UNUSED_EXPRESSION")
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
