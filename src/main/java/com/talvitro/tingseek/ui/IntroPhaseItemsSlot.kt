/*
 * Draws the intro list's sentence card at index i with the slot modifier and passes the word
 * callback straight through. Unlike the compare slot, it sets no highlight or recording flag.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Item slot of the intro-phase sentence list. */
internal class IntroPhaseItemsSlot(
    private val items: List<com.talvitro.tingseek.net.Sentence>,
    private val onWord: (String, String) -> Unit,
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Item(i: Int) {
        SentenceCard(
            s = items[i],
            onWordClick = onWord,
            modifier = Modifier.sentenceSlot(),
        )
    }
}
