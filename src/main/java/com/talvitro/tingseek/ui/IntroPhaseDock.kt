/*
 * Builds the intro phase: a list section that shows a heading and renders each sentence's English
 * text through the supplied composable, and a dock bar with a record toggle and a button that
 * moves on to the next phase. The dock's recording flag, deadline, busy flag and auto-stop job
 * live in MutableState passed in by the caller, which the local delegates read and write.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Five minutes, or 300000 ms.
 */
internal const val REC_LIMIT_MS = 5 * 60 * 1000L

private fun LazyListScope.introPhaseSentences(model: LessonModel, hearTts: @Composable (String) -> Unit) {
    item { Module("原文") }
    items(model.detail.sentences) { s -> hearTts(s.en) }
}

@Composable
private fun RowScope.introPhaseDockBar(
    model: LessonModel,
    scope: CoroutineScope,
    recordingState: MutableState<Boolean>,
    deadlineState: MutableState<Long>,
    busyState: MutableState<Boolean>,
    recJob: MutableState<Job?>,
) {
    var recording by recordingState
    var deadline by deadlineState
    var busy by busyState
    fun toggleRec() {
        busy = true
        // Starting is asynchronous and only takes effect if startRecording reports success;
        // stopping runs immediately.
        if (!recording) scope.launch {
            if (model.audio.startRecording()) {
                // The deadline is wall-clock milliseconds, which the button's countdown label
                // counts toward.
                recording = true; deadline = System.currentTimeMillis() + REC_LIMIT_MS
                // Stops the recording once the time limit has passed.
                recJob.value = scope.launch { delay(REC_LIMIT_MS); if (recording) introPhaseStopRec(model, recJob, recordingState) }
            }
        } else introPhaseStopRec(model, recJob, recordingState)
    }
    // While recording, the label is a countdown; otherwise it is "重录" if a baseline file exists,
    // else "基准录音".
    DockButton(
        if (recording) countdown(deadline) else if (model.baselineFile != null) "重录" else "基准录音",
        Modifier.weight(1f),
        if (recording) DockStyle.Rec else DockStyle.Primary,
        onClick = ::toggleRec,
    )
    // Disabled while recording; it stops all audio and switches the model to phase 1.
    DockButton("进入精听", Modifier.weight(1f), DockStyle.Next, enabled = !recording) {
        model.audio.stopAll(); busy = true; model.phase = 1
    }
}
