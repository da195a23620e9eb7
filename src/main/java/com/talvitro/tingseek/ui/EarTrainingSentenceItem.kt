/*
 * Renders the sentence at position i of items as a padded SentenceCard with no translation,
 * highlighted only when i equals highlightIndex. A word click and a tap on the card both go to
 * model, through handlers built with the same index.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.net.Sentence

// Row content for one sentence in the ear-training list.
@Composable
internal fun LazyItemScope.EarTrainingSentenceItem(
    items: List<Sentence>,
    highlightIndex: Int,
    model: EarTrainingModel,
    i: Int
) {
    // items[i] throws when i is outside the list, so i must be a valid index.
    val s = items[i]
    val isHighlight = i == highlightIndex
    SentenceCard(
        s = s,
        highlight = isHighlight,
        onWordClick = SentenceSelectHandler(model, i),
        showTranslation = false,
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .padding(bottom = 40.dp)
            .clickable(onClick = SentenceSelectCallback(model, i))
    )
}
