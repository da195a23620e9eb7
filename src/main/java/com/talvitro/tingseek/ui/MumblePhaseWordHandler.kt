/*
 * Word-tap handler for one sentence row. On the current row it sends the word and its sentence to
 * onWord; on any other row it plays that row, just like a tap on the sentence.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/** 句分词：只有当前题才允许弹词卡；非当前题→等同点了该句。 */
class MumblePhaseWordHandler(
    private val idx: Int,
    private val onWord: (String, String) -> Unit,
    private val currentIdx: MutableState<Int>,
    private val m: LessonModel,
    private val recording: MutableState<Boolean>,
    private val recJob: MutableState<Job?>,
    private val deadline: MutableState<Long>,
    private val mode: MutableState<String>,
) : (String, String) -> Unit {
    override fun invoke(w: String, sent: String) {
        // currentIdx is read on every tap, so a remembered handler starts opening words once its
        // row becomes current.
        if (idx == readIntState(currentIdx)) onWord(w, sent)
        else mumblePhasePlay(m, recording, recJob, currentIdx, deadline, mode, idx)
    }
}
