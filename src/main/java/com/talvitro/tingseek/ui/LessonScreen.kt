/*
 * Loads one lesson, then walks the learner through the five PHASES in a swipeable pager. The
 * lesson detail comes from the custom or the official endpoint, depending on the id prefix, and is
 * wrapped in a LessonModel whose phase field drives both the pager and the PhaseBar. Two effects
 * keep the pager page and that phase in step in both directions. Back handling depends on state:
 * while loading it closes the screen, and once loaded it moves between phases, leaving the lesson
 * only from the first phase. The word card and first-run onboarding layers sit above the pager
 * with their own back handlers, and playback stops when the screen leaves composition.
 */
package com.talvitro.tingseek.ui

import android.os.Build
import androidx.activity.BackEventCompat
import androidx.activity.compose.BackHandler
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.audio.MediaCache
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.net.ApiException
import com.talvitro.tingseek.net.WordEntry
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.store.LessonOnboarding
import com.talvitro.tingseek.store.PrefsConsentStore
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.TingSize
import com.talvitro.tingseek.ui.theme.lessonBackground
import java.util.concurrent.CancellationException

// 测评最长等待：单句 30 秒，整段 60 秒，超时后放弃本次测评。
internal const val ASSESS_TIMEOUT_SENTENCE_MS = 30_000L
internal const val ASSESS_TIMEOUT_OVERALL_MS = 60_000L

/** 5 个阶段：标题 + 一句说明 */
val PHASES = listOf(
    "介绍" to "先听中英文大意；录一段\"基准音\"打底，也可直接开始。",
    "精听" to "逐句自动播放，播完就跟读录音；点任意句子可重听。",
    "逐句" to "自动逐句播放\"原版 → 你的录音\"；点句可重听或重录。",
    "整段" to "按下方比例挖空，点空格看答案；准备好后录制整段。",
    "复盘" to "对比\"学习前 / 学习后 / 原版\"，听见自己的进步。",
)

/** 把测评异常翻成用户可读的文案 */
internal fun assessErrorText(e: Exception): String {
    // Quota is checked before expiry, so an exception that reports both gets the quota message.
    if (e is ApiException && e.isQuotaExhausted()) return "🎧 今日测评次数已用完\n明早 0 点重置"
    if (e is ApiException && e.isExpired()) return "账户有效期已用完，请续费后继续使用"
    // A null message falls back to the generic retry text.
    return "测评失败：${e.message ?: "请稍后重试"}"
}

@Composable
fun LessonScreen(app: AppState, lessonId: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // 首次练习引导：从未见过则进课后弹一遍。
    val onbStore = remember { PrefsConsentStore(ctx, "onboarding") }
    // Set to true only after a successful load, and only while LessonOnboarding has no record of
    // being seen.
    var showOnboarding by remember { mutableStateOf(false) }
    // 课程 model。null 表示正在加载。
    var model by remember { mutableStateOf<LessonModel?>(null) }
    // 防止多次触发关闭。
    var closing by remember { mutableStateOf(false) }
    // 词卡：点词弹出。
    val dictWordState = remember { mutableStateOf<Triple<String, String, WordEntry?>?>(null) }
    // The whole state object is passed to lessonPage so pages can open the card, while this
    // delegate reads and clears it; the Triple holds word, sentence and an optional entry.
    var dictWord by dictWordState

    LaunchedEffect(lessonId) {
        // Keyed on lessonId, but a model that is already set skips the fetch, so only the first
        // load takes effect.
        if (model != null) return@LaunchedEffect
        // 自建课程（id 以 custom_ 开头）走单独接口，其余走官方课程接口。
        runCatching {
            if (lessonId.startsWith("custom_")) ApiClient.customLesson(lessonId)
            else ApiClient.lesson(lessonId)
        }.onSuccess { detail ->
            if (closing) return@onSuccess  // 加载期间被关闭就丢弃
            // 仅官方 lesson 同步版本到媒体缓存。
            if (!lessonId.startsWith("custom_")) {
                // Custom lessons skip this step, so only official versions reach MediaCache.
                MediaCache.syncOfficialVersion(detail.id, detail.version)
            }
            // With no signed-in user the model is owned by "anon".
            val owner = app.me?.id ?: "anon"
            model = LessonModel(detail, owner, ctx)
            if (!LessonOnboarding.hasSeen(onbStore)) showOnboarding = true
        }.onFailure { e ->
            if (closing) return@onFailure
            // token 过期由 handleIfExpired 处理；其余错误提示后返回。
            if (app.handleIfExpired(e)) {
                // Both branches close the screen; when handleIfExpired returns true it has already
                // dealt with the error, so no toast is shown.
                onClose()
            } else {
                Toaster.show("课程加载失败，请检查网络后重试", ToastKind.Error)
                onClose()
            }
        }
    }

    // 离开时停止播放。
    DisposableEffect(Unit) {
        // The model is read at dispose time; if loading never finished there is nothing to stop.
        onDispose {
            val m = model
            if (m != null) m.stopPlayback()
        }
    }

    val m = model
    Box(Modifier.fillMaxSize().lessonBackground(), contentAlignment = Alignment.TopStart) {
        if (m == null) {
            // 加载中：顶部返回按钮 + 中央菊花。
            BackHandler(onBack = {
                if (!closing) {
                    // The flag is set before onClose so a second back press, a button tap, or a
                    // late load result all see it and do nothing.
                    closing = true
                    onClose()
                }
            })
            Column(Modifier.fillMaxSize()) {
                // 顶部行：左 AppBackButton。
                Row(
                    Modifier.fillMaxWidth().padding(
                        start = TingSize.pageGutter, top = 4.dp,
                        end = TingSize.pageGutter, bottom = 14.dp
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AppBackButton(onClick = {
                        if (!closing) {
                            closing = true
                            onClose()
                        }
                    })
                }
                Column(
                    Modifier.fillMaxSize(),
                    Arrangement.Center, Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = Ting.text2,
                        strokeWidth = 2.dp
                    )
                    Text(
                        "加载中…", Modifier.padding(top = 12.dp),
                        color = Ting.text2, fontSize = TingFont.footnote
                    )
                }
            }
        } else {
            val lesson = m
            // 段切换用 Pager（可左右滑）。
            val pagerState = rememberPagerState(initialPage = lesson.phase, pageCount = { PHASES.size })

            // 下一段 / 上一段；首段再往回则退出课程。
            fun goNext() {
                // On the last phase this does nothing.
                if (lesson.phase < PHASES.lastIndex) lesson.selectPhase(lesson.phase + 1)
            }

            fun goPrev() {
                // For example, phase 2 goes to 1, while phase 0 stops all audio, refreshes high
                // scores and closes the lesson.
                if (lesson.phase > 0) lesson.selectPhase(lesson.phase - 1)
                else {
                    lesson.audio.stopAll()
                    app.refreshHighScores()
                    onClose()
                }
            }

            // 进度 -> pager：阶段变化时滚到对应页
            LaunchedEffect(m.phase) {
                // Skipping while a scroll is in progress keeps a programmatic animation from
                // fighting the user's drag.
                if (pagerState.currentPage != m.phase && !pagerState.isScrollInProgress) {
                    pagerState.animateScrollToPage(m.phase)
                }
            }
            // pager -> 进度：用户主动翻页时才推进。
            LaunchedEffect(pagerState) {
                // settledPage emits only after a scroll comes to rest; after the animation above
                // it equals lesson.phase and nothing fires, so only a user swipe to another page
                // reaches the two calls below.
                snapshotFlow { pagerState.settledPage }.collect { target ->
                    val cur = lesson.phase
                    if (target != cur && target in PHASES.indices) {
                        // 先收尾当前段，再切段。
                        lesson.dispatchPhaseEnd()
                        lesson.selectPhase(target)
                    }
                }
            }

            // 系统返回：从右侧边缘的返回手势进下一段，其余回上一段。
            if (Build.VERSION.SDK_INT >= 34) {
                // On API 34 and above every back event is collected until the gesture ends,
                // keeping the last swipe edge; a cancelled gesture throws, and the empty catch
                // leaves the phase unchanged.
                PredictiveBackHandler { progress ->
                    var edge = 0
                    try {
                        progress.collect { edge = it.swipeEdge }
                        // A right-edge back swipe moves forward; a left-edge one moves back.
                        if (edge == BackEventCompat.EDGE_RIGHT) goNext()
                        else goPrev()
                    } catch (e: CancellationException) { }
                }
            } else {
                // On older versions back always goes to the previous phase, or closes from the
                // first one.
                BackHandler { goPrev() }
            }

            // 顶部阶段栏 + 分页正文。
            Column(Modifier.fillMaxSize()) {
                // onHome goes through goPrev, so it steps back one phase and closes only from
                // phase 0; onSelect jumps straight to the chosen phase without dispatchPhaseEnd.
                PhaseBar(
                    phases = PHASES.map { it.first },
                    current = lesson.phase,
                    title = m.detail.title,
                    onHome = { goPrev() },
                    onSelect = { i -> lesson.selectPhase(i) }
                )
                // The weight gives the pager all the height left below the bar.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.weight(1f).fillMaxWidth()
                ) { page ->
                    lessonPage(lesson, app, onClose, dictWordState, page)
                }
            }
        }
        // 点词词卡弹层
        if (m != null) {
            // The card shows while dictWord is non-null; its BackHandler is composed after the
            // phase handlers, so it takes back presses first and only dismisses the card.
            dictWord?.let { (word, sent, ent) ->
                BackHandler { dictWord = null }
                WordCard(word, sent, m.detail.id, ent, m.audio, { dictWord = null })
            }
        }
        // 首次练习引导：从未见过 → 进课后弹一遍
        if (showOnboarding) {
            // This handler is composed last, so it wins back presses while the overlay is up; both
            // exits mark onboarding seen so it is not shown again.
            BackHandler {
                LessonOnboarding.markSeen(onbStore)
                showOnboarding = false
            }
            LessonOnboardingOverlay {
                LessonOnboarding.markSeen(onbStore)
                showOnboarding = false
            }
        }
    }
}
