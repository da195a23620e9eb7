/*
 * Draws one word-book row in a lazy list: swiping the row shows a delete action, and tapping it
 * plays the word's audio. Delete only stores the item in pendingDelete, so whoever reads that
 * state decides what happens next. Play stores the item's id in playingWordId and starts a
 * one-shot clip. The row shows as playing only while that id matches and the audio state is
 * "playing".
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvitro.tingseek.audio.AudioManager
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.net.WordBookItem
import com.talvitro.tingseek.ui.theme.TingRadius
import com.talvitro.tingseek.ui.theme.TingSize

class WordBookItemContent(
    private val items: List<WordBookItem>,
    private val pendingDelete: MutableState<WordBookItem?>,
    private val audio: AudioManager,
    private val playingWordId: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items; otherwise items[i] throws.
        val item = items[i]
        // Keyed on item, so the same lambda is kept across recompositions until this row's item
        // changes.
        val onDelete = remember(item) { { setPendingDelete(pendingDelete, item) } }
        SwipeToRevealAction(
            label = "删除",
            onClick = onDelete,
            modifier = Modifier.padding(horizontal = TingSize.pageGutter, vertical = 6.dp),
            contentShape = TingRadius.card,
        ) {
            val isPlaying = playingWordIdOf(playingWordId) == item.id &&
                audio.oneShotState == "playing"
            val onPlay = remember(item, audio) {
                {
                    // If absoluteUrl returns null, nothing is marked as playing and no audio
                    // starts.
                    ApiClient.absoluteUrl("/wordvoice/${wordBookVoiceFile(item.word)}.mp3")?.let { url ->
                        setPlayingWordId(playingWordId, item.id)
                        audio.playOneShot(url, true)
                    }
                    // Makes the lambda return Unit instead of the result of let.
                    Unit
                }
            }
            WordBookRow(item, isPlaying = isPlaying, onPlay = onPlay)
        }
    }
}

private fun setPendingDelete(s: MutableState<WordBookItem?>, item: WordBookItem) { s.value = item }

private fun playingWordIdOf(s: MutableState<Int?>): Int? = s.value

private fun setPlayingWordId(s: MutableState<Int?>, id: Int) { s.value = id }
