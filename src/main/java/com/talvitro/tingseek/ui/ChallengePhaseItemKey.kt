/*
 * Adapts a key function of index and sentence into a key lookup that takes only an index.
 */
package com.talvitro.tingseek.ui

import com.talvitro.tingseek.net.Sentence

private class ChallengePhaseItemKey(
    private val key: (Int, Sentence) -> Any,
    private val items: List<Sentence>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
