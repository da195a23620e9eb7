/*
 * Holds one lesson's detail and resolves per-sentence audio paths from the voice.audio lists; a
 * native path falls back to a one-based versioned mp3, e.g. id a, version 2, idx 0 gives
 * /lessons/a/native_1.mp3?v=2.
 */
package com.talvitro.tingseek.net

data class LessonDetail(
    val id: String,
    val day: Int,
    val title: String,
    val titleEn: String?,
    val category: String?,
    val version: Int,
    val audioUrl: String?,
    val introAudioUrl: String?,
    val breakdownAudioUrl: String?,
    val breakdownSentenceEndTimes: List<Double>?,
    val nativeSentenceEndTimes: List<Double>?,
    /** voice 对象含 audio.{native, breakdown, nativeSentences}.
     *  无此字段时 → 走硬编码 URL 兜底. */
    val voice: LessonVoice?,
    val sentences: List<Sentence>,
    /** lesson 涉及的词典条目，无此字段时为 null. */
    val wordDict: Map<String, WordEntry>?,
) {
    /** 精听句级音频路径；无切片时回退到按序号拼出的 mp3 路径. */
    fun nativeSentencePath(idx: Int): String =
        voice?.audio?.nativeSentences?.takeIf { idx < it.size }?.get(idx)
            ?: "/lessons/$id/native_${idx + 1}.mp3?v=$version"

    /**
     * Gives null when any level is missing or idx is past the list end; there is no built fallback
     * here.
     */
    fun breakdownSentencePath(idx: Int): String? =
        voice?.audio?.breakdownSentences?.getOrNull(idx)
}
