/*
 * Builds a no-argument click handler that plays the sentence at idx through playSentence, using
 * the shared recording, job and current-index state.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal fun sentenceClick(
    idx: Int, scope: CoroutineScope, recording: MutableState<Boolean>,
    m: LessonModel, autoJob: MutableState<Job?>, currentIdx: MutableState<Int>,
) = { playSentence(scope, recording, m, autoJob, currentIdx, idx) }
