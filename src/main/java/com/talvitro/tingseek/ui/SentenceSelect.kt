/*
 * Builds a two-string callback that ignores both arguments and plays the sentence at idx through
 * playSentence, so any selection replays that same sentence.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal fun sentenceSelect(
    idx: Int, scope: CoroutineScope, recording: MutableState<Boolean>,
    m: LessonModel, autoJob: MutableState<Job?>, currentIdx: MutableState<Int>,
): (String, String) -> Unit = { _, _ -> playSentence(scope, recording, m, autoJob, currentIdx, idx) }
