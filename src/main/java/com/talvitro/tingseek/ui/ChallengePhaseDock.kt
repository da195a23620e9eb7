/*
 * Builds the challenge phase's bottom dock of four equally weighted buttons, plus the sentence
 * card that shows a cloze view and an optional translation. Every button reads the same
 * MutableState flags. While recording is true, only the record button stays usable. While
 * assessing is true, recording and whole-passage assessment are blocked. Small helpers toggle
 * playback of the learned file and clear the assessment dialog. finishAndPlayNext also stops audio
 * and moves the model to phase 4.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.net.Sentence
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// 挑战阶段底部操作栏：录音 / 我的录音 / 原音 / 测全段，四个按钮均分宽度。
@androidx.compose.runtime.Composable
internal fun androidx.compose.foundation.layout.RowScope.ChallengePhaseDockBar(
    hasRecorded: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    model: LessonModel,
    hasMine: Boolean,
    file: File?,
    appState: AppState,
    recording: MutableState<Boolean>,
    deadline: MutableState<Long>,
    assessing: MutableState<Boolean>,
    recJob: MutableState<Job?>,
    assessDialog: MutableState<AssessDialogState?>,
) {
    // While recording, the label shows the countdown to deadline. Otherwise hasRecorded picks
    // between re-record and record. The button is disabled during assessment.
    DockButton(
        text = if (recording.value) countdown(deadline.value) else if (hasRecorded) "重录" else "录音",
        style = if (recording.value) DockStyle.Rec else DockStyle.Primary,
        enabled = !assessing.value,
        onClick = { toggleRec(scope, recording, model, deadline, recJob) },
        modifier = androidx.compose.ui.Modifier.weight(1f),
    )
    // When hasMine is true, a tap stops all audio. Otherwise it plays the recorded file, and does
    // nothing if file is null. The button is enabled only once a recording exists and none is
    // running.
    DockButton(
        text = mineButtonTitle(hasMine),
        enabled = hasRecorded && !recording.value,
        onClick = {
            if (hasMine) model.audio.stopAll()
            else if (file != null) model.audio.playFile(file, true)
        },
        modifier = androidx.compose.ui.Modifier.weight(1f),
    )
    // Behaviour follows the oneShotState string. When it is "playing", a tap stops audio. Any
    // other value launches ChallengeDockPlayAll in scope. When it is "loading", the button shows
    // its loading state.
    DockButton(
        text = origButtonTitle(model.audio.oneShotState),
        enabled = !recording.value,
        loading = model.audio.oneShotState == "loading",
        onClick = {
            if (model.audio.oneShotState == "playing") model.audio.stopAll()
            else scope.launch { ChallengeDockPlayAll(model)() }
        },
        modifier = androidx.compose.ui.Modifier.weight(1f),
    )
    // Requiring not assessing keeps a second assessAll from starting while one is already running.
    DockButton(
        text = if (assessing.value) "测评中" else "测全段",
        style = DockStyle.Primary,
        enabled = hasRecorded && !recording.value && !assessing.value,
        loading = assessing.value,
        onClick = { assessAll(model, appState, recording, assessing, scope, assessDialog) },
        modifier = androidx.compose.ui.Modifier.weight(1f),
    )
}

/**
 * Toggles the learned file: it stops audio if that file is playing manually, and plays it
 * otherwise. Nothing happens when learnedFile is null.
 */
internal fun playLearnedFile(model: LessonModel) {
    model.learnedFile?.let { f ->
        if (model.audio.isManualFilePlaying(f)) model.audio.stopAll()
        else model.audio.playFile(f, true)
    }
}

internal fun MutableState<AssessDialogState?>.closeAssess() { value = null }
/**
 * The dialog is cleared and audio stopped before phase changes to 4.
 */
internal fun MutableState<AssessDialogState?>.finishAndPlayNext(model: LessonModel) {
    value = null
    model.audio.stopAll()
    model.phase = 4
}

// ─────────────────────────────────────────────────────────────
// Cloze text view
// ─────────────────────────────────────────────────────────────

@Composable
fun ChallengeSentenceCard(
    sentence: Sentence,
    sentIdx: Int,
    ratio: Double,
    revealed: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // A ratio of zero or below hides the cloze words entirely.
        if (ratio > 0) {
            ClozeView(sentIdx, sentence.en, ratio, revealed)
        }
        // The translation line appears only when cn is non-null.
        sentence.cn?.let { cn ->
            Text(cn, fontSize = TingFont.callout, color = Ting.text3)
        }
    }
}

@Composable
private fun ClozeView(
    sentIdx: Int,
    en: String,
    ratio: Double,
    revealed: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
) {
    androidx.compose.foundation.layout.FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Splitting on single spaces yields empty tokens for repeated spaces, and the filter drops
        // them. As a result, index counts only real words: "a  b" gives indexes 0 and 1.
        en.split(' ').filter { it.isNotEmpty() }.forEachIndexed { index, token ->
            ClozeWord(token, sentIdx, index, ratio, revealed)
        }
    }
}
