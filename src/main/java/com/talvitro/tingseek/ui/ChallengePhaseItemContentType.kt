/*
 * Returns a null content type for each index, after indexing the list so an out-of-range index
 * throws.
 */
package com.talvitro.tingseek.ui

import com.talvitro.tingseek.net.Sentence

internal class ChallengePhaseItemContentType(
    private val items: List<Sentence>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
