/*
 * Drives continuous playback of the unlocked lessons. It lazily loads each lesson's detail into a
 * shared map and builds a player queue from every lesson that already has a detail. It follows the
 * player's track changes back into currentIdx. audioMode and loopMode pick which audio URL and
 * timings are used and what happens after a track ends. Sentence highlighting and seeking come
 * from per-sentence end times when they match the sentence count, and from an even split of the
 * duration otherwise.
 */
package com.talvitro.tingseek.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import com.talvitro.tingseek.audio.AudioManager
import com.talvitro.tingseek.audio.MediaCache
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.net.LessonDetail
import com.talvitro.tingseek.net.LessonSummary
import com.talvitro.tingseek.store.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/// 连播模型：逐课切换。
/// 未解锁的课直接跳过（不连播、不进列表）。
class EarTrainingModel(private val app: AppState, private val ctx: Context) {

    /**
     * Selects both the audio URL in currentUrlFor and which sentence end-time list the highlight
     * and seek methods read.
     */
    enum class AudioMode { Native, Breakdown }
    /**
     * Order matters: cycleLoopMode steps through these in declaration order, wrapping after
     * SingleLoop.
     */
    enum class LoopMode  { Sequence, ListLoop, SingleLoop }   // 顺播 / 列表 / 单曲

    val audio = AudioManager(ctx)

    // 只算已解锁的课
    var unlocked: List<LessonSummary> by mutableStateOf(
        app.lessons.filter { app.isUnlocked(it) }
    ); private set

    /**
     * Keyed by lesson id and filled by playCurrent and prefetchAllIfNeeded; a lesson without an
     * entry is left out of the playback queue.
     */
    val details = mutableStateMapOf<String, LessonDetail>()
    /**
     * Index into unlocked, moved by prev/next and by the player's onTrackChanged callback.
     */
    var currentIdx by mutableIntStateOf(0)
    var audioMode by mutableStateOf(AudioMode.Native)
    var loopMode  by mutableStateOf(LoopMode.ListLoop)
    /**
     * Makes prefetchAllIfNeeded a one-shot per model; it stays true even when some loads fail.
     */
    private var prefetched = false
    /// 开页时后台拉已解锁课的 sentence 数据中；true 表示列表加载中
    var loadingDetails by mutableStateOf(false)
    private var nextDetailJob: Job? = null

    /**
     * getOrNull turns an empty list or stale index into null instead of throwing.
     */
    val currentLesson: LessonSummary? get() = unlocked.getOrNull(currentIdx)
    val currentLessonId: String? get() = currentLesson?.id
    // 当前课的详情
    val currentDetail: LessonDetail? get() = currentLesson?.let { details[it.id] }

    /**
     * Callers run this on Dispatchers.IO inside runCatching, so a network or sync failure becomes
     * null there.
     */
    suspend fun loadDetail(lesson: LessonSummary): LessonDetail {
        val d = ApiClient.lesson(lesson.id)
        MediaCache.syncOfficialVersion(d.id, d.version)
        return d
    }

    private fun currentUrlFor(detail: LessonDetail): String? {
        val raw = when (audioMode) {
            AudioMode.Native    -> detail.audioUrl
            // Breakdown falls back to a path built from the lesson id when no URL is given; Native
            // has no fallback and may yield null.
            AudioMode.Breakdown -> detail.breakdownAudioUrl ?: "/lessons/${detail.id}/output.mp3"
        }
        return raw?.let { ApiClient.absoluteUrl(it) }
    }

    // MARK: - 连播

    fun playCurrent(scope: CoroutineScope) {
        val lesson = currentLesson ?: return
        scope.launch {
            // Details are fetched once and cached. Later plays reuse the map entry.
            // A failed load leaves the "加载失败，点播放重试" hint up instead of ending the app.
            val detail = details[lesson.id] ?: run {
                // A failed load ends this attempt silently; the next play call tries again because
                // nothing was cached.
                val d = runCatching { withContext(Dispatchers.IO) { loadDetail(lesson) } }.getOrNull() ?: return@launch
                details[lesson.id] = d
                d
            }
            val url = currentUrlFor(detail) ?: return@launch
            prefetchNeighbors()
            // 连播队列：所有已解锁且已有详情的课按顺序
            val tracks = unlocked.mapNotNull { lsn ->
                val d = details[lsn.id] ?: return@mapNotNull null
                val u = currentUrlFor(d) ?: return@mapNotNull null
                // Subtitle example: a "custom_" lesson with no category in Native mode gives "自制课程
                // · 原生"; a day-3 lesson in Breakdown gives "D3 · 精读".
                AudioManager.LoopTrack(
                    id = lsn.id,
                    url = u,
                    title = lsn.title,
                    subtitle = "${if (lsn.id.startsWith("custom_")) (lsn.category ?: "自制课程") else "D${lsn.day}"} · ${if (audioMode == AudioMode.Native) "原生" else "精读"}"
                )
            }
            // An id the callback cannot find gives -1 and is ignored, leaving currentIdx
            // unchanged.
            audio.playLoopQueue(
                tracks,
                startLessonId = lesson.id,
                repeatMode = playerRepeatMode(),
                onTrackChanged = { id ->
                    val idx = unlocked.indexOfFirst { it.id == id }
                    if (idx >= 0) { currentIdx = idx; prefetchNeighbors() }
                },
                onEnded = { handleTrackEnd(scope) }
            )
        }
    }

    /**
     * The player is given a plain int, one of media3's Player.REPEAT_MODE_* values.
     */
    private fun playerRepeatMode(): Int = when (loopMode) {
        // Sequence stops at the queue end, ListLoop repeats the queue, SingleLoop repeats one
        // track.
        LoopMode.Sequence  -> Player.REPEAT_MODE_OFF
        LoopMode.ListLoop  -> Player.REPEAT_MODE_ALL
        LoopMode.SingleLoop -> Player.REPEAT_MODE_ONE
    }

    /**
     * Warms the cache for the previous and next lessons in both audio modes, but only when their
     * details are already loaded; indices outside the list are skipped, with no wrap-around.
     */
    private fun prefetchNeighbors() {
        for (i in listOf(currentIdx - 1, currentIdx + 1)) {
            val l = unlocked.getOrNull(i) ?: continue
            val d = details[l.id] ?: continue
            for (s in listOf(d.audioUrl, d.breakdownAudioUrl)) {
                ApiClient.absoluteUrl(s)?.let { MediaCache.prefetch(it) }
            }
        }
    }

    /// 一节播完：按 loopMode 决定下一步
    private fun handleTrackEnd(scope: CoroutineScope) {
        when (loopMode) {
            // On the last lesson nothing is called, so playback simply stops.
            LoopMode.Sequence -> if (currentIdx < unlocked.size - 1) next(scope, wrap = false)
            LoopMode.ListLoop -> next(scope, wrap = true)   // 末尾回到第一课
            LoopMode.SingleLoop -> playCurrent(scope)       // 重播本节
        }
    }

    fun togglePlay(scope: CoroutineScope) {
        if (audio.loopIsPlaying) { audio.pauseLoop(); return }
        // 已 prepared + 暂停状态 → 续播；否则重建播放
        if (audio.loopDurationSec > 0) audio.resumeLoop()
        else playCurrent(scope)
    }

    // MARK: - 课程操作

    fun prev(scope: CoroutineScope) {
        if (unlocked.isEmpty()) return
        // Wraps backwards, e.g. size 5 at index 0 gives (0 - 1 + 5) % 5 = 4.
        currentIdx = (currentIdx - 1 + unlocked.size) % unlocked.size
        playCurrent(scope)
    }

    fun next(scope: CoroutineScope, wrap: Boolean) {
        if (unlocked.isEmpty()) return
        // At the last lesson without wrap it returns before replaying anything.
        if (currentIdx < unlocked.size - 1) currentIdx += 1
        else if (wrap) currentIdx = 0
        else return
        playCurrent(scope)
    }

    fun cycleLoopMode() {
        // Example: ListLoop (ordinal 1) becomes SingleLoop (2), and SingleLoop becomes Sequence
        // (0).
        loopMode = LoopMode.values()[(loopMode.ordinal + 1) % LoopMode.values().size]
        // 实时同步到 player：单曲=ONE / 列表=ALL / 顺播=OFF
        audio.setLoopRepeatMode(playerRepeatMode())
    }

    fun switchMode(m: AudioMode, scope: CoroutineScope) {
        // Choosing the active mode again does not restart playback.
        if (m == audioMode) return
        audioMode = m
        playCurrent(scope)
    }

    /// 一次性拉所有已解锁课的 sentence + URL，让"精读"切换无网络依赖
    fun prefetchAllIfNeeded(scope: CoroutineScope, onDone: suspend () -> Unit = {}) {
        if (prefetched) return
        // Set before launching, so a second call while loading returns at once.
        prefetched = true
        loadingDetails = true
        nextDetailJob = scope.launch {
            // 只拉还没拿到的课
            val pending = unlocked.filter { it.id !in details }
            // One child coroutine per pending lesson lets loads run concurrently; joining all of
            // them before clearing loadingDetails ensures onDone sees every successful result.
            pending.map { lesson ->
                launch {
                    val d = runCatching { withContext(Dispatchers.IO) { loadDetail(lesson) } }.getOrNull()
                    if (d != null) details[lesson.id] = d
                }
            }.forEach { it.join() }
            loadingDetails = false
            onDone()
        }
    }

    // MARK: - 选某句 → seek 到该句

    /// 当前播放时间对应的句子索引（timing 与句数对齐时按当前模式的 timing，否则按时长均分粗估）
    fun highlightIdx(): Int {
        // -1 means nothing to highlight: no detail or no sentences.
        val d = currentDetail ?: return -1
        val sentences = d.sentences
        val n = sentences.size
        if (n <= 0) return -1
        val nowSec = audio.loopCurrentSec
        val endsRaw = if (audioMode == AudioMode.Breakdown) {
            d.breakdownSentenceEndTimes ?: emptyList()
        } else {
            d.nativeSentenceEndTimes ?: emptyList()
        }
        if (endsRaw.size == n) {
            // Example: ends [2.0, 5.0, 9.0] at 6.0 s gives 2; past the last end it falls to n - 1.
            for ((i, end) in endsRaw.withIndex()) {
                if (nowSec < end) return i
            }
            return n - 1
        }
        val total = audio.loopDurationSec
        if (total > 0) {
            // Example: 4 sentences, 60 s total, 31 s played gives 4 × 0.516 → 2, clamped to
            // 0..n-1.
            return minOf(n - 1, maxOf(0, (n.toDouble() * (nowSec / total)).toInt()))
        }
        return 0
    }

    /** 当前课第 [index] 句的开始时间：按当前模式的句末时间（与句数对齐时），否则按时长均分。 */
    fun sentenceStart(index: Int): Double {
        val d = currentDetail ?: return 0.0
        val ends = (if (audioMode == AudioMode.Breakdown) d.breakdownSentenceEndTimes else d.nativeSentenceEndTimes) ?: emptyList()
        // A sentence starts where the previous one ends, e.g. index 2 starts at ends[1].
        if (ends.size == d.sentences.size) return if (index == 0) 0.0 else ends[index - 1]
        // Example: 60 s over 4 sentences puts index 3 at 45 s.
        return audio.loopDurationSec * index / d.sentences.size
    }

    fun selectSentence(index: Int) {
        val d = currentDetail ?: return
        if (index < 0 || index >= d.sentences.size) return
        val ends = if (audioMode == AudioMode.Breakdown) {
            d.breakdownSentenceEndTimes ?: emptyList()
        } else {
            d.nativeSentenceEndTimes ?: emptyList()
        }
        val target: Double = if (ends.size == d.sentences.size) {
            if (index == 0) 0.0 else ends[index - 1]
        } else {
            // 均分兜底
            val total = audio.loopDurationSec
            // Without a known duration there is no target to seek to.
            if (total <= 0) return
            total * index.toDouble() / d.sentences.size.toDouble()
        }
        audio.seekLoopTo(target)
        // Resumes a paused player so tapping a sentence also starts it playing.
        if (!audio.loopIsPlaying) audio.resumeLoop()
    }
}
