/*
 * Builds the per-word bilingual subtitle timeline from sentences and assessment words. build walks
 * each sentence's whitespace tokens and consumes assessment words in order through one cursor
 * shared by all sentences. Timed words become SubtitleWord entries that keep the token's character
 * range. Sentences with no timed words become placeholder cues, which fillGaps then slots between
 * neighbouring timed cues.
 */
package com.talvitro.tingseek.video

import com.talvitro.tingseek.net.AssessWord
import com.talvitro.tingseek.net.Sentence

/**
 * 评测数据 -> 逐字双语字幕时间轴。
 *
 * 评测词按顺序与句子里的单词对齐：英文按空白切词与之逐一配对，起止时间直接用；
 * dp==16 的词标为 missed。
 *
 * 没有任何词带可用的 beg/end 时返回 null；缺时间戳的词不进字幕。
 */
object SubtitleTrack {

    fun build(sentences: List<Sentence>, words: List<AssessWord>): List<SubtitleCue>? {
        val cues = ArrayList<SubtitleCue>()
        // The cursor is not reset per sentence, so the Nth English token of the whole text pairs
        // with words[N].
        var cursor = 0
        for (sentence in sentences) {
            val toks = ArrayList<SubtitleWord>()
            for ((start, end) in tokenize(sentence.en)) {
                if (cursor >= words.size) break // 评测词数少于英文词数
                val w = words[cursor]
                // The cursor advances before the timestamp check, so an untimed word is dropped
                // but still uses up its token, keeping later words aligned.
                cursor++
                val beg = w.beg
                val wordEnd = w.end
                if (beg == null || wordEnd == null || wordEnd <= beg) continue
                toks.add(SubtitleWord(start, end, beg, wordEnd, w.score, w.dp == "16"))
            }
            cues.add(
                if (toks.isEmpty()) {
                    // 无逐词时间戳：降级为不带逐字的句子条
                    SubtitleCue(
                        sentence.en, sentence.cn, emptyList(),
                        startMs = 0, endMs = 0, speaker = SubtitleSpeaker.UNREAD,
                    )
                } else {
                    // A timed cue spans from its first token's start to its last token's end.
                    SubtitleCue(
                        sentence.en, sentence.cn, toks,
                        startMs = toks.first().startMs, endMs = toks.last().endMs,
                        speaker = SubtitleSpeaker.MINE,
                    )
                },
            )
        }
        // 全句都对不上 = 整条成绩没有可用时间轴
        if (cues.all { it.words.isEmpty() }) return null
        return fillGaps(cues)
    }

    /** 英文按空白切词，返回 [(startIdx, endIdx))。 */
    private fun tokenize(s: String): List<Pair<Int, Int>> {
        val out = ArrayList<Pair<Int, Int>>()
        var i = 0
        // For "Hi  you" this yields (0,2) and (4,7); leading, trailing or repeated whitespace
        // never produces an empty token.
        while (i < s.length) {
            while (i < s.length && s[i].isWhitespace()) i++
            if (i >= s.length) break
            val start = i
            while (i < s.length && !s[i].isWhitespace()) i++
            out.add(start to i)
        }
        return out
    }

    /** 没时间戳的句子塞到前后有话句子的空档里（至少 300ms，后面没有句子时占 1000ms）。 */
    private fun fillGaps(cues: List<SubtitleCue>): List<SubtitleCue> {
        val out = cues.toMutableList()
        for (i in out.indices) {
            if (out[i].words.isNotEmpty()) continue
            val prevEnd = out.take(i).lastOrNull { it.words.isNotEmpty() }?.endMs
            val nextStart = out.drop(i + 1).firstOrNull { it.words.isNotEmpty() }?.startMs
            val start = prevEnd ?: 0
            val end = nextStart ?: (start + 1000)
            // Example: the previous timed cue ends at 4000 and the next starts at 4100, so this
            // cue gets 4000 to 4300. With no later timed cue it gets 4000 to 5000, and with no
            // earlier one it starts at 0.
            out[i] = out[i].copy(startMs = start, endMs = maxOf(end, start + 300))
        }
        return out
    }
}
