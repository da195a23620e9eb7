/*
 * Runs the listen-and-repeat step of a lesson: each sentence is played, then the learner can
 * record a take of up to 30 seconds, skip it, or move on. MumblePhase keeps the current index,
 * dock mode ("player" or "record"), recording flag, deadline, a per-second tick and the running
 * take job as remembered state holders. It passes these holders to mumblePhasePlay and
 * MumblePhaseItem, which change them directly. mumblePhasePlay cancels any take, shows the player
 * dock, and switches to "record" when the model reports that playback has ended. The record dock
 * then starts, finishes or skips takes through LessonModel and moves on to the next sentence.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingSize
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Listen-and-repeat step: plays each sentence of the lesson, then lets the learner record a repeat.
@Composable
internal fun MumblePhase(model: LessonModel, onWord: (String, String) -> Unit) {
    // Coroutines launched from this scope belong to the composition and are cancelled when
    // MumblePhase leaves it.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // The holders are kept as MutableState objects so the helper functions and list rows can write
    // the same state that the delegated vars read.
    val currentIdxState = androidx.compose.runtime.remember { mutableStateOf(0) }
    var currentIdx by currentIdxState
    val modeState = androidx.compose.runtime.remember { mutableStateOf("player") }
    val mode by modeState
    val recordingState = androidx.compose.runtime.remember { mutableStateOf(false) }
    var recording by recordingState
    val deadlineState = androidx.compose.runtime.remember { mutableStateOf(0L) }
    var deadline by deadlineState
    // While recording, the tick is increased once per second; the dock reads it so that the
    // countdown is recomputed.
    var tick by androidx.compose.runtime.remember { mutableStateOf(0) }
    // Holds the job of the current take. Each path that starts a take or plays a sentence cancels
    // it first, so an older 30-second timer cannot finish a take or move on later.
    val recJobState = androidx.compose.runtime.remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    var recJob by recJobState

    // Stops any recording in progress and plays sentence [i]; switches to the repeat dock once it ends.
    fun play(i: Int) = mumblePhasePlay(model, recordingState, recJobState, currentIdxState, deadlineState, modeState, i)

    // Keyed on recording, so the loop restarts when a take begins and the effect is cancelled when
    // recording turns false.
    androidx.compose.runtime.LaunchedEffect(recording) {
        while (recording) {
            tick++
            delay(1000)
        }
    }

    // Plays sentence 0 automatically when the phase becomes 1 and some breakdown audio URL exists.
    androidx.compose.runtime.LaunchedEffect(model.phase) {
        if (model.phase == 1 && (model.breakdownUrl != null || model.breakdownSentenceUrl(0) != null)) {
            play(0)
        }
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // 1. 整句 top-to-bottom
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(start = TingSize.pageGutter, end = TingSize.pageGutter, top = 16.dp, bottom = 12.dp)
        ) {
            item(content = ComposableSingletonsLessonScreen.phase1Header)
            // There is one row per sentence; each row gets the same state holders, so picking a
            // row changes the current sentence and playback.
            items(model.detail.sentences.size) { i ->
                MumblePhaseItem(model.detail.sentences, model, onWord, currentIdxState, recordingState, recJobState, deadlineState, modeState)(this, i)
            }
        }

        // 2. DockBar
        if (mode == "player") {
            // Playback fraction for the bar, for example 15 s of 60 s gives 0.25. A duration of
            // zero or less gives 0 rather than dividing by it.
            val posPct = if (model.audio.durationSec > 0) (model.audio.currentSec / model.audio.durationSec).coerceIn(0.0, 1.0) else 0.0
            DockBar(
                title = "正在播放 · 原版",
                num = "第 ${currentIdx + 1} / ${model.total} 句",
                pos = posPct.toFloat(),
                time = "${fmt(model.audio.currentSec)} / ${fmt(model.audio.durationSec)}"
            ) {
                Button(onClick = { play(currentIdx) }, shape = RoundedCornerShape(12.dp)) { Text("重播", fontSize = 13.sp) }
            }
        } else {
            val alreadyRec = model.recordings[currentIdx] != null
            val file = model.recordings[currentIdx]
            // While this sentence's recording is playing, the play button is disabled and shows
            // the playing label.
            val isPlayingSample = model.audio.isManualFilePlaying(file)
            // True for the final sentence; with total 5, index 4 is last.
            val last = currentIdx >= model.total - 1
            // Read so the dock recomposes every second while recording.
            tick

            // Recording takes priority over an existing take, and the plain prompt is used only
            // when neither applies.
            val sub = if (recording) "正在录音，请在 30 秒内完成" else if (alreadyRec) "已录音，可回听或重新录音" else "本句播放结束，开始跟读"
            val subColor = if (recording) Ting.low else Ting.text

            DockBar(
                title = "跟读",
                hint = sub,
                num = "第 ${currentIdx + 1} / ${model.total} 句",
                tint = subColor
            ) {
                // Captured so that the button lambdas and coroutines act on the sentence shown
                // when this dock was composed, even if currentIdx changes before they run.
                val sentIndex = currentIdx
                // Whole seconds left, truncated; 12,400 ms gives 12. It is recomputed on each tick
                // recomposition.
                val remaining = ((deadline - System.currentTimeMillis()) / 1000).toInt()
                Button(
                    onClick = { play(sentIndex) },
                    enabled = !isPlayingSample,
                    shape = RoundedCornerShape(12.dp),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 18.dp, vertical = 11.dp)
                ) { Text(if (isPlayingSample) "播放中…" else "播放 原句/我的", fontSize = 13.sp) }
                if (recording) {
                    // When a recomposition finds the deadline has passed, the dock ends the take
                    // itself. It cancels the timeout job, saves the take, and advances unless this
                    // is the last sentence.
                    if (remaining <= 0) {
                        recording = false
                        recJob?.cancel()
                        recJob = scope.launch {
                            model.finishMumbleRecording(sentIndex)
                            if (!last) {
                                currentIdx = sentIndex + 1
                                model.setPhase(1)
                                play(currentIdx)
                            }
                        }
                    } else {
                        // Saves the take but stays on this sentence.
                        Button(onClick = {
                            recording = false
                            recJob?.cancel()
                            recJob = scope.launch { model.finishMumbleRecording(sentIndex) }
                        }, colors = ButtonDefaults.buttonColors(containerColor = Ting.low), shape = RoundedCornerShape(12.dp)) {
                            Text("完成", color = Color(0xFF1A1A1A), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        }
                        // Saves the take, then, unless this is the last sentence, moves to the
                        // next sentence, resets the phase to 1 and plays it.
                        Button(onClick = {
                            recording = false
                            recJob?.cancel()
                            recJob?.cancel()
                            recJob = scope.launch {
                                model.finishMumbleRecording(sentIndex)
                                if (!last) {
                                    currentIdx = sentIndex + 1
                                    model.setPhase(1)
                                    play(currentIdx)
                                }
                            }
                        }, colors = ButtonDefaults.buttonColors(containerColor = Ting.accent), shape = RoundedCornerShape(12.dp)) {
                            Text("完成 · 下一句", color = Color(0xFF1A1A1A), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                        }
                    }
                } else {
                    // Starts a take with a 30-second deadline and restarts the tick count from 0.
                    // The launched job begins recording, waits out the deadline, saves, and
                    // advances unless this is the last sentence.
                    Button(onClick = {
                        recording = true
                        tick = 0
                        deadline = System.currentTimeMillis() + 30_000
                        recJob?.cancel()
                        recJob?.cancel()
                        recJob = scope.launch {
                            model.startMumbleRecording()
                            delay(30_000)
                            model.finishMumbleRecording(sentIndex)
                            recording = false
                            if (!last) {
                                currentIdx = sentIndex + 1
                                model.setPhase(1)
                                play(currentIdx)
                            }
                        }
                    }, colors = ButtonDefaults.buttonColors(containerColor = Ting.low), shape = RoundedCornerShape(12.dp)) {
                        Text(if (alreadyRec) "重新录音" else "开始录音", color = Color(0xFF1A1A1A), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    }
                    // The final sentence offers no next or skip button; its button moves the
                    // lesson to phase 2.
                    if (last) {
                        // The last sentence moves on to phase 2.
                        Button(onClick = { model.selectPhase(2) }, shape = RoundedCornerShape(12.dp)) { Text("完成精听", fontSize = 13.sp) }
                    } else if (alreadyRec) {
                        // For a sentence that already has a take, clearMumbleRecording is called
                        // on it before moving to the next sentence.
                        Button(onClick = {
                            scope.launch {
                                model.clearMumbleRecording(sentIndex)
                                if (!last) {
                                    currentIdx = sentIndex + 1
                                    model.setPhase(1)
                                    play(currentIdx)
                                }
                            }
                        }, shape = RoundedCornerShape(12.dp)) { Text("下一句", fontSize = 13.sp) }
                    } else {
                        // Without a take, skipMumbleSentence marks the sentence before the dock
                        // advances.
                        Button(onClick = {
                            scope.launch {
                                model.skipMumbleSentence(sentIndex)
                                if (!last) {
                                    currentIdx = sentIndex + 1
                                    model.setPhase(1)
                                    play(currentIdx)
                                }
                            }
                        }, shape = RoundedCornerShape(12.dp)) { Text("跳过", fontSize = 13.sp) }
                    }
                }
            }
        }
    }
}

/**
 * Plays sentence [idx] and switches the dock to "record" once it ends; any recording in progress
 * is dropped along with its timeout job, so an earlier take cannot finish or jump to the next
 * sentence after the user picks another one.
 */
internal fun mumblePhasePlay(
    m: LessonModel,
    recording: MutableState<Boolean>,
    recJob: MutableState<Job?>,
    currentIdx: MutableState<Int>,
    deadline: MutableState<Long>,
    mode: MutableState<String>,
    idx: Int,
) {
    // The take is stopped and its job cancelled before the index changes, so a pending timeout
    // cannot save against the new sentence.
    recording.value = false
    recJob.value?.cancel()
    recJob.value = null
    deadline.value = 0L
    currentIdx.value = idx
    // The dock is set to "player" first and then flips to "record" only from the model's
    // completion callback.
    mode.value = "player"
    m.playMumbleSentence(idx) { mode.value = "record" }
}

/** Stops the take of the current sentence and saves it; then optionally steps on and plays. */
internal fun mumblePhaseStopRec(
    m: LessonModel,
    recJob: MutableState<Job?>,
    currentIdx: MutableState<Int>,
    recording: MutableState<Boolean>,
    deadline: MutableState<Long>,
    nextSpeak: Boolean,
    restart: Boolean,
) {
    // Cancels the timeout job before saving, so the take is finished once here rather than again
    // by the timer.
    recJob.value?.cancel()
    m.finishMumbleRecording(currentIdx.value)
    recording.value = false
    deadline.value = 0L
    // Advances only below the last index; with total 5, index 4 stays at 4.
    if (nextSpeak && currentIdx.value < m.total - 1) currentIdx.value += 1
    // The empty completion callback leaves the dock mode unchanged.
    if (restart) m.playMumbleSentence(currentIdx.value) {}
}

/**
 * Formats seconds as m:ss; 125.7 becomes 125, giving "2:05", and negative values clamp to "0:00".
 */
@Composable
private fun fmt(sec: Double): String {
    val s = maxOf(0, sec.toInt())
    return String.format("%d:%02d", s / 60, s % 60)
}
