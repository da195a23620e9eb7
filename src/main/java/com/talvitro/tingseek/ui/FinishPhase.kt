/*
 * Renders the lesson completion screen as one scrolling column: a status tag and heading, a score
 * summary card, three playback rows comparing the learner's recordings with the reference, a video
 * summary button and two exit buttons. One nullable string state names the active clip. Each
 * playback row reads it to decide whether it shows as on, and passes the same state to its
 * handler, so the rows and the actions share it. The summary starts as null and is filled by a
 * one-time effect, so the card first composes without it. Both exit buttons hand their callback
 * and the clip state to finishPhaseStopThen rather than calling the callback directly.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.R
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.TingSize

// The FinishPhase composable lays out the completion screen:
// the score summary, the before and after recordings, and the action buttons.
// Members used here are declared in FinishPhaseActions.kt, VideoSummary.kt, SummaryCard.kt and
// ResultRow.kt: ResultRow(title, sub, on, accent, icon, onClick), SummaryCard,
// VideoSummaryButton and the finishPhase* actions.
@Composable
internal fun FinishPhase(model: LessonModel, state: AppState, onDone: () -> Unit, onReplay: () -> Unit) {
    // This scope is cancelled when the composable leaves composition; it is handed to each play
    // handler.
    val scope = rememberCoroutineScope()
    // The rows compare this against "base", "learned" and "orig"; null or any other value leaves
    // every row off.
    val clipState = remember { mutableStateOf<String?>(null) }
    val summary = remember { mutableStateOf<FinishSummary?>(null) }
    // Keyed on Unit, this runs once each time the screen enters composition, so recomposition does
    // not reload the summary.
    LaunchedEffect(Unit) { summary.value = FinishSummary.load(model) }
    Column(
        modifier = Modifier.fillMaxSize()
            .padding(start = TingSize.pageGutter, top = 16.dp, end = TingSize.pageGutter, bottom = 24.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Ids starting with "custom_" show their category, or the fixed fallback label when
        // category is null; other lessons show the day number, so day 3 gives "Day 3 · 已完成". The
        // same prefix test picks the right button's label further down.
        val dayTag = if (model.detail.id.startsWith("custom_")) {
            model.detail.category ?: "自制课程"
        } else {
            "Day ${model.detail.day}"
        }
        Text(
            "$dayTag · 已完成",
            modifier = Modifier.background(Ting.primaryDim, RoundedCornerShape(50))
                .padding(horizontal = 16.dp, vertical = 6.dp),
            color = Ting.highlight, fontSize = TingFont.callout, fontWeight = FontWeight.Bold,
        )
        Text("太棒了！", modifier = Modifier.padding(top = 12.dp), color = Ting.text, fontSize = TingFont.title2, fontWeight = FontWeight.Black)

        val s = summary.value
        // This is null when no high score is stored under this lesson id; SummaryCard receives it
        // unchanged.
        val high = state.highScores[model.detail.id]
        SummaryCard(s, high, model.startedAt) { finishPhaseReturn(model, clipState) }

        Text(
            "听听学习前后的变化", modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp),
            color = Ting.text2, fontSize = TingFont.footnote,
        )

        // When the file is null, the subtitle becomes the re-record prompt and the return icon
        // appears; the same play handler stays attached either way.
        ResultRow(
            "学习前",
            if (model.baselineFile != null) "你的基准录音" else "未录制 · 点此去补录",
            on = clipState.value == "base", accent = false,
            icon = if (model.baselineFile == null) R.drawable.ic_return else null,
        ) { finishPhasePlayBaseline(model, scope, clipState) }
        // Unlike the baseline row, this row uses accent = true.
        ResultRow(
            "学习后",
            if (model.learnedFile != null) "整段挑战录音" else "未录制 · 点此去补录",
            on = clipState.value == "learned", accent = true,
            icon = if (model.learnedFile == null) R.drawable.ic_return else null,
        ) { finishPhasePlayLearned(model, scope, clipState) }
        // The reference row has no file check and no icon, so its text never changes.
        ResultRow("原版", "参考发音", on = clipState.value == "orig", accent = false) {
            finishPhasePlayOriginal(model, scope, clipState)
        }

        VideoSummaryButton(model) { finishPhaseStop(model, clipState) }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top,
        ) {
            // With weight(1f) on both boxes, they split the row width equally after the 12dp gap.
            Box(
                modifier = Modifier.weight(1f).height(50.dp)
                    .background(Ting.surface2, RoundedCornerShape(12.dp))
                    .clickable { finishPhaseStopThen(model, onReplay, clipState) },
                contentAlignment = Alignment.Center,
            ) { Text("再学一遍", color = Ting.text, fontSize = TingFont.subhead, fontWeight = FontWeight.SemiBold) }
            Box(
                modifier = Modifier.weight(1f).height(50.dp)
                    .background(Ting.primary, RoundedCornerShape(12.dp))
                    .clickable { finishPhaseStopThen(model, onDone, clipState) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (model.detail.id.startsWith("custom_")) "课程完成" else "今日完成",
                    color = Color.White, fontSize = TingFont.subhead, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
