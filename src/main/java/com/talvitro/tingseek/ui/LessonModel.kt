/*
 * Holds the practice state of one lesson as Compose state: the phase index, saved recordings keyed
 * by sentence index, and the baseline and full recordings. The constructor reloads files that
 * RecordingStore already holds. All playback and recording go through one AudioManager, so
 * changing phase or starting breakdown playback first stops other audio or throws away a recording
 * in progress. A take goes from stopRecording through persist, which drops short ones and saves
 * the rest, and only then enters the map.
 */
package com.talvitro.tingseek.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talvitro.tingseek.audio.AudioManager
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.net.LessonDetail
import com.talvitro.tingseek.store.RecKind
import com.talvitro.tingseek.store.RecordingStore
import java.io.File

/** 一节课的练习状态：当前阶段、逐句录音与 baseline/Full 录音。
 *  [total] = 课程总句数。 */

class LessonModel(val detail: LessonDetail, val userId: String, context: Context) {
    /**
     * This one instance serves every method here; after stopPlayback it has been released.
     */
    val audio = AudioManager(context)

    /** 当前练习阶段。 */
    var phase by mutableStateOf(0)

    /**
     * Only init and setRecording write this map; callers see it read-only through recordings.
     */
    private val _recordings = mutableStateMapOf<Int, File>()
    val recordings: Map<Int, File> get() = _recordings
    var baselineFile by mutableStateOf<File?>(null)
    var learnedFile by mutableStateOf<File?>(null)

    val startedAt = System.currentTimeMillis()

    val total: Int get() = detail.sentences.size

    private val breakdownSentenceEndTimes: List<Double>
        get() = detail.breakdownSentenceEndTimes ?: emptyList()

    /**
     * With no breakdownAudioUrl, a path is built from id and version, e.g. id 7, version 3 gives
     * "/lessons/7/output.mp3?v=3", which ApiClient then makes absolute.
     */
    val breakdownUrl: String?
        get() = ApiClient.absoluteUrl(
            detail.breakdownAudioUrl ?: "/lessons/${detail.id}/output.mp3?v=${detail.version}"
        )

    val nativeUrl: String? get() = ApiClient.absoluteUrl(detail.audioUrl)
    val introUrl: String? get() = ApiClient.absoluteUrl(detail.introAudioUrl)
    fun nativeSentenceUrl(idx: Int): String? =
        ApiClient.absoluteUrl(detail.nativeSentencePath(idx))
    fun breakdownSentenceUrl(idx: Int): String? =
        ApiClient.absoluteUrl(detail.breakdownSentencePath(idx))

    init {
        // 重进界面恢复：已存在的句子录音与 baseline/Full 录音按文件是否存在回显/复用。
        for (i in 0 until total)
            // A sentence with no saved file is left out of the map rather than stored as null.
            RecordingStore.existing(userId, detail.id, RecKind.Sentence(i))?.let { _recordings[i] = it }
        baselineFile = RecordingStore.existing(userId, detail.id, RecKind.Baseline)
        learnedFile = RecordingStore.existing(userId, detail.id, RecKind.Full)
    }

    fun setRecording(f: File, idx: Int) { _recordings[idx] = f }

    /** 切到第 [i] 个阶段：先收尾当前阶段。 */
    fun selectPhase(i: Int) {
        // Reselecting the current phase or an index outside PHASES does nothing, so neither stops
        // audio.
        if (i != phase && i in PHASES.indices) {
            dispatchPhaseEnd()
            phase = i
        }
    }

    /** 收尾当前阶段：停掉播放；进行中的录音随离开的页面一起放弃。 */
    fun dispatchPhaseEnd() {
        audio.stopAll()
        // The file handed back by stopRecording is deleted, not persisted.
        audio.stopRecording()?.delete()
    }

    /** 离开课程：停止并释放全部音频。 */
    fun stopPlayback() {
        audio.stopAll()
        audio.release()
    }

    // The JVM name keeps it apart from the setter of [phase].
    @JvmName("applyPhase")
    fun setPhase(p: Int) { phase = p }

    /**
     * 精听：放第 [i] 句的讲解音频（有逐句切片用切片，否则取整段里该句的片段），
     * 之前的播放和进行中的录音都先停掉；自然播完时调用 [onEnd]。
     */
    fun playMumbleSentence(i: Int, onEnd: () -> Unit) {
        audio.stopRecording()?.delete()
        val clip = breakdownSentenceUrl(i)
        if (clip != null) {
            audio.playSegment(clip, 0.0, null, onEnd)
        } else {
            val (start, end) = segment(i)
            breakdownUrl?.let { audio.playSegment(it, start, end, onEnd) }
        }
    }

    suspend fun startMumbleRecording(): Boolean {
        audio.stopAll()
        return audio.startRecording()
    }

    /** 结束录音，存为第 [idx] 句的录音（精听与逐句共用）；没在录音时什么也不做。 */
    fun finishMumbleRecording(idx: Int) {
        when (val r = persist(audio.stopRecording(), RecKind.Sentence(idx))) {
            is SaveResult.Saved -> {
                setRecording(r.f, idx)
                Toaster.show("已完成录音")
            }
            SaveResult.TooShort -> Toaster.show("录音时间过短，暂不保存")
            else -> {}
        }
    }

    /** 「下一句」：已有录音保留，只停掉本句的播放。 */
    fun clearMumbleRecording(idx: Int) {
        audio.stopAll()
    }

    /** 「跳过」：不录本句。 */
    fun skipMumbleSentence(idx: Int) {
        audio.stopAll()
    }

    fun segment(idx: Int): Pair<Double, Double?> {
        val ends = breakdownSentenceEndTimes
        // E.g. with end times [2.5, 5.0], index 0 gives (0.0, 2.5), 1 gives (2.5, 5.0) and 2 gives
        // (5.0, null); with no end times every index gives (0.0, null).
        val s = if (idx == 0) 0.0 else ends.getOrElse(idx - 1) { 0.0 }
        return s to ends.getOrNull(idx)
    }

    /** 播放原音 : 有整段原音文件时播放它, 否则逐句用 TTS 朗读。 */
    suspend fun playOriginalAll(manual: Boolean = false) {
        val url = nativeUrl
        if (url != null) { audio.playUrlToEnd(url, manual); return }
        // Each sentence's en text is spoken and awaited before the next one starts.
        for (s in detail.sentences) audio.speakToEnd(s.en)
    }

    sealed class SaveResult {
        object None : SaveResult()
        object TooShort : SaveResult()
        data class Saved(val f: File) : SaveResult()
    }

    /**
     * 把刚录完的临时音频落盘.
     * 不满 0.8s 丢弃.
     */
    fun persist(temp: File?, kind: RecKind): SaveResult {
        if (temp == null) return SaveResult.None
        // The short take's file is deleted, so it leaves nothing behind; the length comes from
        // audio.lastDuration, not from the file.
        if (audio.lastDuration < 0.8) { temp.delete(); return SaveResult.TooShort }
        // A failed save gives None, as when nothing was recorded, so finishMumbleRecording shows
        // no message.
        val f = RecordingStore.save(temp, userId, detail.id, kind) ?: return SaveResult.None
        return SaveResult.Saved(f)
    }
}
