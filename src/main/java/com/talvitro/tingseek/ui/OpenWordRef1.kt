/*
 * Adapts openWordCard into a (word, sentence) callback bound to one lesson model and the shared
 * word-card state.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState
import com.talvitro.tingseek.net.WordEntry

/** 词卡点击回调：打开该词的词卡。 */
class OpenWordRef1(
    private val m: LessonModel,
    private val wordCard: MutableState<Triple<String, String, WordEntry?>?>,
) : (String, String) -> Unit {
    /**
     * Both strings are passed through unchanged.
     */
    override fun invoke(w: String, sent: String) = openWordCard(m, wordCard, w, sent)
}
