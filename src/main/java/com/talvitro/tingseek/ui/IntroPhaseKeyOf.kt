/*
 * Turns a per-sentence key function into an index-based one by reading items at that index.
 */
package com.talvitro.tingseek.ui

private class IntroPhaseKeyOf(
    private val key: (com.talvitro.tingseek.net.Sentence) -> Any?,
    private val items: List<com.talvitro.tingseek.net.Sentence>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
