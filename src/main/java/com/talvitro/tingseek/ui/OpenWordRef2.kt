/*
 * Binds openWordCard to a model and the word-card state, taking the word and its sentence as
 * arguments.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState
import com.talvitro.tingseek.net.WordEntry

class OpenWordRef2(
    private val m: LessonModel,
    private val wordCard: MutableState<Triple<String, String, WordEntry?>?>,
) : (String, String) -> Unit {
    /**
     * The word and sentence go straight to openWordCard.
     */
    override fun invoke(w: String, sent: String) = openWordCard(m, wordCard, w, sent)
}
