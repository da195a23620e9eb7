/*
 * Renders the sentence card for one lazy-list item. It looks the sentence up by index and passes
 * along the shared ratio and the revealed-state map.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import com.talvitro.tingseek.net.Sentence

internal class ChallengePhaseItemContent(
    private val items: List<Sentence>,
    private val ratio: Double,
    private val revealed: SnapshotStateMap<String, Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        ChallengeSentenceCard(items[i], i, ratio, revealed,
            Modifier.sentenceSlot())
    }
}
