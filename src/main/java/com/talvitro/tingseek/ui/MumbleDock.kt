/*
 * Builds the controls for the mumble phase of a lesson: pill and icon buttons, a four-button dock
 * row, and the actions those buttons run. Each action works on MutableState holders (index,
 * recording, recDeadline, job, status) owned by the caller, so a change made here shows up in the
 * caller's UI and in the next click handler. Recording goes in a fixed order: startRecording must
 * succeed before recording becomes true, a 30 s deadline is set and a delayed stop job is saved in
 * job. While recording is true, every dock button except the record button is disabled.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.TingSize
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
private fun NavPill(text: String, enabled: Boolean, onClick: () -> Unit) {
    // Clickable comes before padding, so the whole padded pill takes taps, and a disabled pill is
    // dimmed to half alpha and ignores clicks.
    Box(
        modifier = Modifier
            .height(TingSize.control)
            .alpha(if (enabled) 1f else 0.5f)
            .background(Ting.surface2, CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Ting.text, fontSize = TingFont.footnote, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun NavIcon(res: Int, desc: String, onClick: () -> Unit) {
    // The tap area is the TingSize.primary box, larger than the 24 dp icon it centres, and the
    // icon is tinted with the theme text colour.
    Box(
        modifier = Modifier
            .size(TingSize.primary)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(res),
            contentDescription = desc,
            modifier = Modifier.size(24.dp),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(Ting.text),
        )
    }
}

// Navigation row actions of the mumble phase.
private fun prevSentence(
    index: MutableState<Int>,
    model: LessonModel,
    recording: MutableState<Boolean>,
    job: MutableState<Job?>,
    recDeadline: MutableState<Long>,
    status: MutableState<String>,
) {
    // Passes one less than the current index as the target, with no bounds check here, so from
    // index 0 the target is -1.
    mumblePhasePlay(model, recording, job, index, recDeadline, status, index.value - 1)
}

private fun seekBack(model: LessonModel, index: MutableState<Int>) {
    // The current sentence's segment gives the range the relative seek is confined to; hi may be
    // null.
    val (lo, hi) = playbackBounds(model, index)
    model.audio.seekRelative(-10.0, lo, hi)
}

private fun togglePlayback(
    model: LessonModel,
    index: MutableState<Int>,
    recording: MutableState<Boolean>,
    job: MutableState<Job?>,
    recDeadline: MutableState<Long>,
    status: MutableState<String>,
) {
    togglePlay(model, index, recording, job, recDeadline, status)
}

private fun seekForward(model: LessonModel, index: MutableState<Int>) {
    val (lo, hi) = playbackBounds(model, index)
    model.audio.seekRelative(10.0, lo, hi)
}

private fun nextSentence(
    index: MutableState<Int>,
    model: LessonModel,
    recording: MutableState<Boolean>,
    job: MutableState<Job?>,
    recDeadline: MutableState<Long>,
    status: MutableState<String>,
) {
    // Same as prevSentence, but the target is the current index plus one.
    mumblePhasePlay(model, recording, job, index, recDeadline, status, index.value + 1)
}

// Dock bar contents of the mumble phase: record, listen to mine, listen to
// the original, and next sentence / finish.
@Composable
private fun RowScope.MumbleDock(
    hasRecording: Boolean,
    scope: CoroutineScope,
    model: LessonModel,
    minePlaying: Boolean,
    recordingFile: File?,
    isLast: Boolean,
    recording: MutableState<Boolean>,
    recDeadline: MutableState<Long>,
    job: MutableState<Job?>,
    index: MutableState<Int>,
    status: MutableState<String>,
) {
    // The label shows the countdown to recDeadline while a take runs, otherwise whether a take
    // already exists; the style switches to Rec during recording.
    DockButton(
        if (recording.value) countdown(recDeadline.value) else if (hasRecording) "重录" else "录音",
        Modifier.weight(1f),
        if (recording.value) DockStyle.Rec else DockStyle.Primary,
        onClick = remember(scope, model) {
            { toggleRec(scope, recording, model, recDeadline, job, index) }
        },
    )
    DockButton(
        mineButtonTitle(minePlaying),
        Modifier.weight(1f),
        enabled = hasRecording && !recording.value,
        onClick = remember(minePlaying, model, recordingFile) {
            {
                if (minePlaying) {
                    model.audio.stopAll()
                } else if (recordingFile != null) {
                    model.audio.playFile(recordingFile, true)
                }
            }
        },
    )
    DockButton(
        origButtonTitle(model.audio.oneShotState),
        Modifier.weight(1f),
        enabled = !recording.value,
        loading = model.audio.oneShotState == "loading",
        onClick = remember(model) {
            {
                if (model.audio.oneShotState == "playing") {
                    model.audio.stopAll()
                } else {
                    val url = model.nativeSentenceUrl(index.value)
                    // A sentence with no native URL leaves the click without effect.
                    if (url != null) {
                        model.audio.playOneShot(url, true)
                    }
                }
            }
        },
    )
    DockButton(
        if (isLast) "完成精听" else "下一句",
        Modifier.weight(1f),
        DockStyle.Next,
        enabled = !recording.value,
        onClick = remember(isLast, model) {
            {
                // On the last sentence, audio stops before phase is set to 2, so nothing from this
                // phase keeps playing into the next.
                if (isLast) {
                    model.audio.stopAll()
                    model.phase = 2
                } else {
                    mumblePhasePlay(model, recording, job, index, recDeadline, status, index.value + 1)
                }
            }
        },
    )
}

/** Play/stop in the mumble dock: stops the sentence playing, or plays the current one again. */
private fun togglePlay(
    model: LessonModel,
    index: MutableState<Int>,
    recording: MutableState<Boolean>,
    job: MutableState<Job?>,
    recDeadline: MutableState<Long>,
    status: MutableState<String>,
) {
    // Status "player" means a sentence is playing, so the tap stops it; any other status replays
    // the sentence at the current index.
    if (status.value == "player") model.audio.stopAll()
    else mumblePhasePlay(model, recording, job, index, recDeadline, status, index.value)
}

/** Seek bounds of the current sentence within the breakdown audio. */
private fun playbackBounds(model: LessonModel, index: MutableState<Int>): Pair<Double, Double?> = model.segment(index.value)

/** Starts a take of up to 30 s for the current sentence, or stops and saves the running one. */
private fun toggleRec(
    scope: CoroutineScope,
    recording: MutableState<Boolean>,
    model: LessonModel,
    recDeadline: MutableState<Long>,
    job: MutableState<Job?>,
    index: MutableState<Int>,
) {
    // A second tap while a take runs goes to the stop branch instead of starting another.
    if (!recording.value) {
        scope.launch {
            // recording stays false if startRecording returns false, so a failed start leaves the
            // dock as it was.
            if (model.audio.startRecording()) {
                recording.value = true
                // The deadline is an absolute wall-clock time: a start at 1,000,000 ms gives
                // 1,030,000 ms, which the countdown label reads.
                recDeadline.value = System.currentTimeMillis() + 30_000L
                // The stop job is kept in job so a manual stop can reach it.
                job.value = scope.launch { mumblePhaseStopAfterDelay(model, recording, job, index, recDeadline) }
            }
        }
    } else {
        // A manual stop passes nextSpeak and restart as false, unlike whatever the delayed stop
        // passes.
        mumblePhaseStopRec(model, job, index, recording, recDeadline, nextSpeak = false, restart = false)
    }
}
