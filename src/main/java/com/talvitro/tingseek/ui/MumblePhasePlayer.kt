/*
 * Click target that plays sentence idx by passing that index and the shared mumble-phase states to
 * mumblePhasePlay.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/** 点某一句：播放该句。 */
class MumblePhasePlayer(
    private val idx: Int,
    private val m: LessonModel,
    private val recording: MutableState<Boolean>,
    private val recJob: MutableState<Job?>,
    private val currentIdx: MutableState<Int>,
    private val deadline: MutableState<Long>,
    private val mode: MutableState<String>,
) : () -> Unit {
    /**
     * Each call uses the idx fixed at construction, not the current value of currentIdx.
     */
    override fun invoke() = mumblePhasePlay(m, recording, recJob, currentIdx, deadline, mode, idx)
}
