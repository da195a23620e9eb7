/*
 * Adapts a per-sentence content-type function to an index-based one by reading that index from
 * items.
 */
package com.talvitro.tingseek.ui

private class IntroPhaseContentTypeOf(
    private val contentType: (com.talvitro.tingseek.net.Sentence) -> Any?,
    private val items: List<com.talvitro.tingseek.net.Sentence>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
