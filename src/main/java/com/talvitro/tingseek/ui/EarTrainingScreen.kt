/*
 * Renders the ear-training player: a top bar with the lesson title and audio-mode switch, a
 * scrolling sentence list for the current lesson, and a bottom dock with a seek bar and transport
 * buttons, plus an optional playlist overlay. Playback and lesson state live in one
 * EarTrainingModel remembered for the screen. The composables read its fields, and every user
 * action is passed back as a lambda that calls its methods or its audio object with the screen's
 * coroutine scope. The only local state is playlistOpen, which decides whether the sheet is drawn
 * and which back handler is active.
 */
package com.talvitro.tingseek.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitro.tingseek.R
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.ui.EarTrainingModel.AudioMode
import com.talvitro.tingseek.ui.EarTrainingModel.LoopMode
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.lessonBackground
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Entry composable of the screen. It wires the model to the top bar, the content area, the dock
 * and the playlist sheet, and stops all audio on every exit path before calling onClose.
 */
@Composable
fun EarTrainingScreen(app: AppState, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no keys, so the model is built once and survives recompositions. A later change
    // to app or context does not rebuild it.
    val m = remember { EarTrainingModel(app, context) }
    var playlistOpen by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once. The handle returned by ModelReleaseHandle is the effect's
    // dispose result, so its cleanup runs when the screen leaves composition.
    DisposableEffect(Unit) { ModelReleaseHandle(m) }
    // Disabled while the playlist is open, so the sheet's own handler below takes back presses
    // then. Otherwise back stops all audio first, the same as the top bar's close.
    BackHandler(enabled = !playlistOpen) { m.audio.stopAll(); onClose() }

    // 首次进入预取全部已解锁课程。
    LaunchedEffect(Unit) { m.prefetchAllIfNeeded(this) { m.playCurrent(this@LaunchedEffect) } }

    // The column and the sheet share this Box. The sheet is composed last, so it draws over the
    // whole column.
    Box(Modifier.fillMaxSize().lessonBackground(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            TopBar(m, onClose = {
                m.audio.stopAll(); onClose()
            }, onSwitchMode = { m.switchMode(it, scope) })

            // weight(1f) gives this area whatever height is left between the top bar and the dock.
            Box(Modifier.weight(1f)) {
                // Recomputed on each recomposition from loopMode and shown as the first row of the
                // sentence list.
                val loopText = when (m.loopMode) {
                    LoopMode.Sequence -> "顺序播放 · 到最后一首自动停止"
                    LoopMode.ListLoop -> "列表循环 · 播完一遍自动重头开始"
                    LoopMode.SingleLoop -> "单曲循环 · 反复播放当前课程"
                }
                when {
                    // Order matters. No unlocked lessons wins over everything. A null detail means
                    // loading while loadingDetails is true and failure once it is false. The list
                    // is shown only when a detail exists.
                    m.unlocked.isEmpty() -> EmptyHint("暂无已解锁课程", "完成解锁后再来磨耳朵吧", "🎧")
                    m.currentDetail == null && m.loadingDetails -> EmptyHint("加载课程内容…", null, "⏳")
                    m.currentDetail == null -> EmptyHint("加载失败，点播放重试", null, "⚠️")
                    else -> SentenceList(m, loopText)
                }
            }

            // The two seek callbacks go straight to the audio object, while the other actions go
            // through model methods that take the screen scope.
            Dock(
                m,
                onTogglePlay = { m.togglePlay(scope) },
                onPrev = { m.prev(scope) },
                onNext = { m.next(scope, true) },
                onCycleLoop = { m.cycleLoopMode() },
                onOpenList = { playlistOpen = true },
                onSeekRel = { m.audio.seekLoopRelative(it) },
                onSeekTo = { m.audio.seekLoopTo(it) },
            )
        }

        // This BackHandler is composed only while the sheet is shown. It closes the sheet but
        // leaves playback running.
        if (playlistOpen) {
            BackHandler { playlistOpen = false }
            // currentIdx is assigned before playCurrent is called, and the sheet is closed first
            // so the list is visible again when playback starts.
            PlaylistSheet(m, onPick = {
                playlistOpen = false; m.currentIdx = it; m.playCurrent(scope)
            }, onClose = { playlistOpen = false })
        }
    }
}

/**
 * Header row showing the current lesson's title, or "泡耳朵" when there is none, and the unlocked
 * count.
 */
@Composable
private fun TopBar(m: EarTrainingModel, onClose: () -> Unit, onSwitchMode: (AudioMode) -> Unit) {
    Column(Modifier.fillMaxWidth().background(Ting.surface)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppBackButton(onClose)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(m.currentLesson?.title ?: "泡耳朵", fontSize = TingFont.subhead,
                    fontWeight = FontWeight.Bold, color = Ting.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("已解锁 ${m.unlocked.size} 课", fontSize = TingFont.footnote, color = Ting.text2)
            }
            // 原生 / 精读 切换
            Row(
                Modifier.background(Ting.surface2, RoundedCornerShape(8.dp)).padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.Top
            ) {
                // One segment per AudioMode value. Native is labelled 原生 and any other value 精读.
                // The segment equal to audioMode is filled. Tapping calls onSwitchMode even for
                // the mode already selected.
                AudioMode.values().forEach { mode ->
                    val on = mode == m.audioMode
                    Text(
                        if (mode == AudioMode.Native) "原生" else "精读",
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (on) Ting.primary else Color.Transparent)
                            .clickable { onSwitchMode(mode) }
                            .padding(horizontal = 18.dp, vertical = 6.dp),
                        color = if (on) Color.White else Ting.text2,
                        fontSize = TingFont.footnote, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // One-pixel-high divider under the header.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ting.hairline))
    }
}

/**
 * Lists the current lesson's sentences with start times and durations, highlights the model's
 * highlightIdx and keeps it scrolled into view. It returns early on a null detail, although the
 * caller only reaches it when one exists.
 */
@Composable
private fun SentenceList(m: EarTrainingModel, loopText: String) {
    val detail = m.currentDetail ?: return
    val list = rememberLazyListState()
    val highlightIdx = m.highlightIdx()

    // Restarts whenever the highlighted index changes. A negative index means nothing to scroll
    // to. The header row is list item 0, so highlightIdx 5 scrolls item 3 (sentence 2) to the top,
    // leaving three sentences above the highlighted one. runCatching keeps any throwable from the
    // animated scroll, including cancellation when the key changes mid-animation, from escaping
    // the effect.
    LaunchedEffect(highlightIdx) {
        if (highlightIdx < 0) return@LaunchedEffect
        runCatching { list.animateScrollToItem(max(0, highlightIdx - 2)) }
    }

    val sentences = detail.sentences
    LazyColumn(
        Modifier.fillMaxSize().padding(bottom = 4.dp),
        list, verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // Header row with the loop-mode description. It shifts every sentence one list index down.
        item {
            Text(loopText, color = Ting.text2, fontSize = TingFont.footnote,
                modifier = Modifier.padding(20.dp))
        }
        itemsIndexed(sentences) { idx, st ->
            val scope = rememberCoroutineScope()
            // Duration is the gap to the next sentence's start. Starts of 12.0 and 15.6 give 3.6,
            // shown as "4s". The last sentence has no successor and gets 0, so it shows no
            // duration.
            val dur = if (idx + 1 < sentences.size) m.sentenceStart(idx + 1) - m.sentenceStart(idx) else 0.0
            val current = idx == highlightIdx
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 2.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        if (current) Ting.primary.copy(alpha = 0.065f) else Color.Transparent,
                        RoundedCornerShape(10.dp)
                    )
                    .clickable {
                        // If the loaded loop is not the current lesson, the current lesson is
                        // started through playCurrent instead of seeking. Either way playback is
                        // then unpaused.
                        if (m.audio.loopLoadedId != m.currentLessonId) m.playCurrent(scope)
                        else m.audio.seekLoopTo(m.sentenceStart(idx))
                        m.audio.setLoopPaused(false)
                    }
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Start time in m:ss, in a fixed 38dp monospace column so the text columns line
                // up.
                Text(fmt(m.sentenceStart(idx)), color = if (current) Ting.primary else Ting.text2,
                    fontSize = TingFont.caption, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.width(38.dp).padding(top = 3.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Breakdown mode leads with English and puts Chinese below it. Other modes
                    // swap the roles. The Chinese line is drawn only when cn is non-null and
                    // non-empty, while English is always drawn.
                    if (m.audioMode == AudioMode.Breakdown) {
                        Text(st.en, fontSize = TingFont.body,
                            color = if (current) Ting.text else Ting.text.copy(alpha = 0.92f),
                            fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal)
                        if (st.cn != null && st.cn.isNotEmpty()) Text(st.cn,
                            fontSize = TingFont.footnote, color = Ting.text2)
                    } else {
                        if (st.cn != null && st.cn.isNotEmpty()) Text(st.cn,
                            fontSize = TingFont.callout,
                            color = if (current) Ting.text else Ting.text.copy(alpha = 0.92f),
                            fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal)
                        Text(st.en, fontSize = TingFont.footnote, color = Ting.text2)
                    }
                }
                // 当前：音波 · 非当前：▶；下方显示时长
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // The highlighted row shows a filled circle with SoundWave. Other rows show a
                    // small ▶ glyph.
                    Box(
                        Modifier.size(28.dp).clip(CircleShape).background(
                            if (current) Ting.primary else Color.Transparent
                        ), contentAlignment = Alignment.Center
                    ) {
                        if (current) SoundWave()
                        else Text("▶", color = Ting.text2, fontSize = 9.sp)
                    }
                    // Hides the label for the last sentence and for zero or negative gaps between
                    // starts.
                    if (dur > 0)
                        Text("${dur.roundToInt()}s", color = Ting.text2.copy(alpha = 0.63f),
                            fontSize = TingFont.caption, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}

// 未解锁/加载中/加载失败的提示，图标与文字居中。标题用 subhead 突出，说明用 footnote。
@Composable
private fun EmptyHint(title: String, sub: String?, emoji: String) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
    ) {
        Text(emoji, fontSize = 40.sp)
        Spacer(Modifier.height(14.dp))
        Text(title, fontSize = TingFont.subhead, fontWeight = FontWeight.Bold, color = Ting.text)
        // With no sub text, both the spacer and the line are skipped, so the title stays centred
        // alone.
        if (sub != null) {
            Spacer(Modifier.height(6.dp))
            Text(sub, fontSize = TingFont.footnote, color = Ting.text2)
        }
    }
}

/**
 * Modal lesson picker drawn over a dimmed full-screen scrim. Tapping the scrim calls onClose.
 */
@Composable
private fun PlaylistSheet(m: EarTrainingModel, onPick: (Int) -> Unit, onClose: () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(0.55f)).clickable { onClose() }
    ) {
        Column(
            Modifier.align(Alignment.Center).fillMaxWidth(0.85f).fillMaxHeight(0.8f)
                .background(Ting.surface, RoundedCornerShape(20.dp))
                // 吞掉面板内的点击，避免触发外层关闭
                .clickable { }
                .padding(20.dp)
        ) {
            Text("已解锁课程", fontSize = TingFont.subhead, fontWeight = FontWeight.Bold, color = Ting.text,
                modifier = Modifier.padding(bottom = 12.dp))
            LazyColumn(Modifier.weight(1f).padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                val list = m.unlocked
                // The index i passed to onPick is the position in unlocked. It is compared with
                // currentIdx to mark the playing lesson.
                itemsIndexed(list) { i, lesson ->
                    val cur = i == m.currentIdx
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .background(if (cur) Ting.primary.copy(alpha = 0.06f) else Color.Transparent, RoundedCornerShape(10.dp))
                            .clickable { onPick(i) }.padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Shown 1-based, while onPick still receives the 0-based index.
                        Text("${i + 1}", color = Ting.text2, fontSize = TingFont.footnote,
                            fontFamily = FontFamily.Monospace, modifier = Modifier.width(24.dp))
                        Text(lesson.title, color = if (cur) Ting.primary else Ting.text,
                            fontSize = TingFont.callout, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                            fontWeight = if (cur) FontWeight.SemiBold else FontWeight.Normal)
                        if (cur) SoundWave(Ting.primary)
                    }
                }
            }
            // Explicit close button, equivalent to tapping the scrim.
            Text("关闭", modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Ting.surface2)
                .clickable(onClick = onClose).padding(vertical = 11.dp).wrapContentWidth(Alignment.CenterHorizontally),
                color = Ting.text, fontSize = TingFont.callout, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Bottom dock. It reads the loop's current position and duration on every recomposition, draws the
 * seek bar and maps taps and drags on it to absolute seek times.
 */
@Composable
private fun Dock(
    m: EarTrainingModel,
    onTogglePlay: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onCycleLoop: () -> Unit,
    onOpenList: () -> Unit,
    onSeekRel: (Double) -> Unit,
    onSeekTo: (Double) -> Unit,
) {
    val current = m.audio.loopCurrentSec
    val duration = m.audio.loopDurationSec
    // Ratio clamped to 0..1. For 30 s of 120 s it is 0.25. A zero or negative duration gives an
    // empty bar, which avoids dividing by zero.
    val progress = if (duration > 0) (current / duration).coerceIn(0.0, 1.0).toFloat() else 0f

    Column(
        Modifier.fillMaxWidth().background(Ting.surface).navigationBarsPadding()
    ) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ting.hairline))
        Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 0.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(fmt(current), color = Ting.text2, fontSize = TingFont.footnote)
                // Measured pixel width of the bar, set by onGloballyPositioned. It stays 0 until
                // the first layout, and both gesture handlers do nothing while it is 0.
                var barWidth by remember { mutableIntStateOf(0) }
                Box(
                    Modifier
                        .weight(1f).height(6.dp)
                        .clip(RoundedCornerShape(50)).background(Ting.surface2)
                        .onGloballyPositioned { barWidth = it.size.width }
                        .pointerInput(duration, barWidth) {
                            detectTapGestures { pos ->
                                if (duration <= 0 || barWidth <= 0) return@detectTapGestures
                                // Tap position becomes a fraction of the bar times the duration.
                                // With a 600 px bar, x = 150 and a 120 s loop, this seeks to 30 s.
                                // Clamping keeps touches past either end within 0..duration.
                                onSeekTo((pos.x / barWidth.toFloat()).coerceIn(0f, 1f) * duration)
                            }
                        }
                        .pointerInput(duration, barWidth) {
                            detectHorizontalDragGestures { change, _ ->
                                if (duration > 0 && barWidth > 0)
                                    // Seeks on every drag event using the finger's absolute x and
                                    // ignoring the drag delta, so the position follows the finger
                                    // directly.
                                    onSeekTo((change.position.x / barWidth.toFloat()).coerceIn(0f, 1f) * duration)
                            }
                        },
                ) {
                    // Filled part of the bar, sized by fractional width.
                    Box(
                        Modifier.fillMaxHeight().fillMaxWidth(progress)
                            .background(Ting.primary, RoundedCornerShape(50))
                    )
                }
                Text(fmt(duration), color = Ting.text2, fontSize = TingFont.footnote)
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically
            ) {
                // Sequence is drawn muted, and either looping mode is drawn in the primary colour
                // to signal that it is active.
                val modeColor = if (m.loopMode == LoopMode.Sequence) Ting.text2 else Ting.primary
                CircleButton(onClick = onCycleLoop, color = modeColor) {
                    when (m.loopMode) {
                        LoopMode.Sequence -> Text("→", color = modeColor, fontSize = TingFont.title3, fontWeight = FontWeight.Bold)
                        LoopMode.ListLoop -> Image(painterResource(R.drawable.loop_all), "列表循环", Modifier.size(24.dp), contentScale = ContentScale.Fit, colorFilter = ColorFilter.tint(modeColor))
                        LoopMode.SingleLoop -> Image(painterResource(R.drawable.single_loop), "单曲循环", Modifier.size(24.dp), contentScale = ContentScale.Fit, colorFilter = ColorFilter.tint(modeColor))
                    }
                }
                Spacer(Modifier.weight(1f))
                CircleButton(onClick = onPrev) { ComposableSingletonsEarTrainingScreen.prevEpisodeIcon() }
                Spacer(Modifier.weight(1f))
                // Relative seeks of ten seconds back, and ten seconds forward on the matching
                // button below.
                CircleButton(onClick = { onSeekRel(-10.0) }) { ComposableSingletonsEarTrainingScreen.rewindIcon() }
                Spacer(Modifier.weight(1f))
                // Main play/pause button, larger and filled in the primary colour.
                Box(
                    Modifier.size(48.dp).background(Ting.primary, CircleShape).clickable(onClick = onTogglePlay),
                    contentAlignment = Alignment.Center
                ) {
                    // Icon and content description both follow loopIsPlaying, so they flip as soon
                    // as the audio state changes.
                    Image(
                        if (m.audio.loopIsPlaying) painterResource(R.drawable.pause) else painterResource(R.drawable.play),
                        if (m.audio.loopIsPlaying) "暂停" else "播放",
                        Modifier.size(18.dp),
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.tint(Color.White)
                    )
                }
                Spacer(Modifier.weight(1f))
                CircleButton(onClick = { onSeekRel(10.0) }) { ComposableSingletonsEarTrainingScreen.forwardIcon() }
                Spacer(Modifier.weight(1f))
                CircleButton(onClick = onNext) { ComposableSingletonsEarTrainingScreen.nextEpisodeIcon() }
                Spacer(Modifier.weight(1f))
                CircleButton(onClick = onOpenList) { ComposableSingletonsEarTrainingScreen.playlistIcon() }
            }
        }
    }
}

/**
 * 44dp round button on the surface2 background with its content centred.
 */
@Composable
private fun CircleButton(onClick: () -> Unit, color: Color = Ting.text, content: @Composable () -> Unit) {
    Box(
        Modifier.size(44.dp).background(Ting.surface2, CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { content() }
}

@Composable
private fun BareCircleButton(onClick: () -> Unit, content: @Composable BoxScope.() -> Unit) {
    Box(
        Modifier.size(44.dp).clickable(onClick = onClick),
        contentAlignment = Alignment.Center, content = content
    )
}

/**
 * Formats seconds as m:ss. Fractions are truncated and negatives clamp to 0, so 125.9 gives
 * "2:05". Minutes are not capped at 59, so 3700 gives "61:40". String.format uses the default
 * locale.
 */
private fun fmt(s: Double): String {
    val total = s.toInt().coerceAtLeast(0)
    return "${total / 60}:${"%02d".format(total % 60)}"
}

private fun loopIcon(m: LoopMode): String = when (m) {
    LoopMode.Sequence -> "→"
    LoopMode.ListLoop -> "↻"
    LoopMode.SingleLoop -> "↻1"
}
