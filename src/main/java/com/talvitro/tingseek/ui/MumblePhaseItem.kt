/*
 * Draws one sentence row of the mumble phase as a SentenceCard, highlighted when its index equals
 * currentIdx and marked when m.recordings has an entry for it. Taps on the row and taps on its
 * words go to handler objects built here. These handlers share the same currentIdx, recording,
 * recJob, deadline and mode states, so a change made from one row is seen by every other row.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talvitro.tingseek.net.Sentence
import kotlinx.coroutines.Job

class MumblePhaseItem(
    private val items: List<Sentence>,
    private val m: LessonModel,
    private val onWord: (String, String) -> Unit,
    private val currentIdx: MutableState<Int>,
    private val recording: MutableState<Boolean>,
    private val recJob: MutableState<Job?>,
    private val deadline: MutableState<Long>,
    private val mode: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val sentence = items[i]
        val cur = i == readIntState(currentIdx)
        val hasRec = m.recordings[i] != null
        val base = Modifier.sentenceSlot()
        // Remembered per model and index, so recomposition keeps the same click handler instead of
        // making a new one.
        val playThis = remember(m, i) { MumblePhasePlayer(i, m, recording, recJob, currentIdx, deadline, mode) }
        val mod = base.clickable(onClick = playThis)
        // onWord is also a key here, so passing a new word callback rebuilds the handler.
        val handWord = remember(i, onWord, m) { MumblePhaseWordHandler(i, onWord, currentIdx, m, recording, recJob, deadline, mode) }

        SentenceCard(sentence, cur, onWordClick = handWord, modifier = mod, hasRecording = hasRec)
    }
}
