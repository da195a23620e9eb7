/*
 * Drives audio playback and navigation for a lesson's finish phase, and shows a button that starts
 * summary video generation. Each playback or navigation action first calls model.audio.stopAll()
 * and clears the shared playingKey, so at most one clip is ever marked as playing. The clip
 * players pass a fixed key to finishPhasePlay: "base", "learned" or "orig". When the baseline or
 * learned file is missing, the action switches model.phase instead of playing. VideoSummaryButton
 * keeps generating and progress state and passes it to helpers for both the click and the
 * permission result.
 */
package com.talvitro.tingseek.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.TingRadius
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Toggles playback for one clip of the finish phase: tapping the clip that is
// playing stops it, any other tap stops all audio and starts the new clip.
// The playing key is cleared once the clip ends, unless another clip took over.
internal fun finishPhasePlay(
    model: LessonModel,
    scope: CoroutineScope,
    playingKey: MutableState<String?>,
    key: String,
    action: suspend () -> Unit,
) {
    // A matching key means the playing clip was tapped again, so the tap only stops it and
    // launches nothing.
    if (playingKey.value == key) {
        model.audio.stopAll()
        playingKey.value = null
        return
    }
    // Audio is stopped before the key changes, so the old clip cannot overlap the new one. The old
    // clip's coroutine then finds a different key and leaves it alone.
    model.audio.stopAll()
    playingKey.value = key
    scope.launch {
        action()
        // Example: tap "base", then tap "orig" before base finishes. When the base action returns,
        // the key is "orig", so the key stays set.
        if (playingKey.value == key) {
            playingKey.value = null
        }
    }
}

/**
 * This leaves the finish phase for phase 3 with no audio running and no clip marked as playing.
 */
internal fun finishPhaseReturn(model: LessonModel, playingKey: MutableState<String?>) {
    model.audio.stopAll()
    playingKey.value = null
    model.phase = 3
}

internal fun finishPhasePlayBaseline(model: LessonModel, scope: CoroutineScope, playingKey: MutableState<String?>) {
    val baselineFile = model.baselineFile
    if (baselineFile != null) {
        // Copying the file into a local gives the lambda a smart-cast non-null value.
        finishPhasePlay(model, scope, playingKey, "base") { FinishPhaseFilePlay(model, baselineFile)() }
    } else {
        // With no baseline file nothing plays. Any running audio is stopped, and the model moves
        // to phase 0.
        model.audio.stopAll()
        playingKey.value = null
        model.phase = 0
    }
}

internal fun finishPhasePlayLearned(model: LessonModel, scope: CoroutineScope, playingKey: MutableState<String?>) {
    val learnedFile = model.learnedFile
    if (learnedFile != null) {
        finishPhasePlay(model, scope, playingKey, "learned") { FinishPhaseFilePlay(model, learnedFile)() }
    } else {
        // With no learned file, the model moves to phase 3 after stopping audio.
        model.audio.stopAll()
        playingKey.value = null
        model.phase = 3
    }
}

internal fun finishPhasePlayOriginal(model: LessonModel, scope: CoroutineScope, playingKey: MutableState<String?>) {
    // Unlike the other two players, this one has no file check and always plays.
    finishPhasePlay(model, scope, playingKey, "orig") { FinishPhasePlayAll(model)() }
}

internal fun finishPhaseStop(model: LessonModel, playingKey: MutableState<String?>) {
    model.audio.stopAll()
    playingKey.value = null
}

/**
 * next runs only after audio has stopped and the key has been cleared.
 */
internal fun finishPhaseStopThen(model: LessonModel, next: () -> Unit, playingKey: MutableState<String?>) {
    model.audio.stopAll()
    playingKey.value = null
    next()
}

// Helpers declared in VideoSummary.kt: onStoragePermissionResult and onSummaryClick.
@Composable
internal fun VideoSummaryButton(model: LessonModel, onStart: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The MutableState objects are kept, not just their delegated values, because the helpers
    // update them directly.
    val generatingState = remember { mutableStateOf(false) }
    val generating by generatingState
    val progressState = remember { mutableStateOf(0f) }
    val progress by progressState
    // The granted flag is passed on together with the same scope and state objects that the click
    // handler uses.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        onStoragePermissionResult(
            model = model,
            onSummary = onStart,
            scope = scope,
            exporting = generatingState,
            progress = progressState,
            context = context,
            granted = granted,
        )
    }
    Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(if (generating) Ting.surface2 else Ting.surface, RoundedCornerShape(TingRadius.card))
                .clickable(enabled = !generating) {
                    onSummaryClick(
                        context = context,
                        launcher = notificationPermissionLauncher,
                        model = model,
                        onSummary = onStart,
                        scope = scope,
                        exporting = generatingState,
                        progress = progressState,
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (generating) "生成中 ${(progress * 100).toInt()}%" else "生成今日打卡短视频",
                color = Ting.text,
                fontSize = TingFont.subhead,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // This hint is always shown below the button, whatever the generating state.
        Text(
            "完成「整段」阶段录音，并完成测评后才可生成",
            modifier = Modifier.padding(top = 8.dp),
            color = Ting.text2,
            fontSize = TingFont.footnote,
        )
    }
}
