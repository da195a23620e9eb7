/*
 * Draws one sentence card of the compare list, highlighting the row whose index equals the current
 * index and marking whether it has a recording. Word taps and card taps go to helpers that receive
 * the same shared states for the current index, the recording flag and the auto-play job.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Item slot of the compare-phase sentence list. */
internal class ComparePhaseItemsIndexedSlot(
    private val items: List<com.talvitro.tingseek.net.Sentence>,
    private val model: LessonModel,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val currentIdx: androidx.compose.runtime.MutableState<Int>,
    private val recording: androidx.compose.runtime.MutableState<Boolean>,
    private val autoJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Item(i: Int) {
        val s = items[i]
        val isCurrent = i == readIntState(currentIdx)
        // A null entry at index i means this sentence has no recording yet.
        val hasAudio = model.recordings[i] != null
        SentenceCard(
            s = s,
            highlight = isCurrent,
            onWordClick = remember(model, scope, i) {
                sentenceSelect(
                    i, scope, recording, model, autoJob, currentIdx
                )
            },
            practiceActive = false,
            modifier = Modifier.sentenceSlot()
                .clickable(
                    onClick = remember(model, scope, i) {
                        sentenceClick(
                            i, scope, recording, model, autoJob, currentIdx
                        )
                    }
                ),
            hasRecording = hasAudio,
        )
    }
}
