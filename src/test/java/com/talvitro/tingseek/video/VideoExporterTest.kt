/*
 * Tests VideoExporter and SubtitleTrack. The first test builds subtitle cues from assessment words
 * matched to sentences. The second mixes native clips with slices of one recording, retimes the
 * cues to the mix, and derives a frame timeline and per-cue segments from those cues. The third
 * checks the messages export fails with before any video is written.
 */
package com.talvitro.tingseek.video

import com.talvitro.tingseek.audio.MediaCache
import com.talvitro.tingseek.audio.WavPcm
import com.talvitro.tingseek.net.AssessWord
import com.talvitro.tingseek.net.Sentence
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoExporterTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val sentences = listOf(
        Sentence("Nice to meet you.", "很高兴认识你。", null),
        Sentence("Where are you from?", "你从哪里来？", null),
        Sentence("See you.", "再见。", null),
    )

    private fun word(w: String, beg: Int?, end: Int?, dp: String = "0", score: Int = 80) = AssessWord(w, score, dp, beg, end)

    /**
     * "are" has equal start and end (5 to 5) and its neighbours have no times, so the middle
     * sentence ends up UNREAD while the other two count as MINE.
     */
    @Test fun subtitlesConsumeWordsInTokenOrderAndFillGaps() {
        val words = listOf(
            word("Nice", 0, 300), word("to", 300, 400), word("meet", 400, 700, dp = "16", score = 10), word("you.", 700, 1000),
            word("Where", null, null), word("are", 5, 5), word("you", null, null), word("from?", null, null),
            word("See", 2000, 2300), word("you.", 2300, 2600),
        )
        val cues = SubtitleTrack.build(sentences, words)!!
        assertEquals(listOf(SubtitleSpeaker.MINE, SubtitleSpeaker.UNREAD, SubtitleSpeaker.MINE), cues.map { it.speaker })
        // Word starts are character offsets into "Nice to meet you.": 0, 5, 8 and 13.
        assertEquals(listOf(0, 5, 8, 13), cues[0].words.map { it.start })
        assertTrue(cues[0].words[2].missed)
        // the untimed sentence takes the gap between its neighbours
        assertEquals(1000 to 2000, cues[1].startMs to cues[1].endMs)
        // With no start times at all there is no timeline, and build gives null instead of an
        // empty track.
        assertNull(SubtitleTrack.build(sentences, words.map { it.copy(beg = null) }))
    }

    /**
     * Each native clip plays before its cue's stretch of the recording, so cue 1000–2000 ms
     * becomes 500–1500 ms after the 0.5 s first native clip.
     */
    @Test fun alternatingAudioPlaysEachNativeThenMineWithRetimedCues() {
        val rate = 44_100
        val natives = listOf(ShortArray(rate / 2) { 1 }, ShortArray(rate) { 2 })
        val mine = ShortArray(rate * 3) { 3 }
        val cues = listOf(
            SubtitleCue("A b", null, listOf(SubtitleWord(0, 1, 1000, 1400, 90, false), SubtitleWord(2, 3, 1400, 2000, 70, false)), 1000, 2000, SubtitleSpeaker.MINE),
            SubtitleCue("C", null, emptyList(), 2000, 2500, SubtitleSpeaker.UNREAD),
        )
        val mix = VideoExporter.alternate(natives, mine, cues)
        // The four pieces are 0.5 s native, 1 s recording, 1 s native and 0.5 s recording, and the
        // expected size is twice their sample count.
        assertEquals((rate / 2 + rate + rate + rate / 2) * 2, mix.pcm.size)
        assertEquals(
            listOf(SubtitleSpeaker.NATIVE to (0 to 500), SubtitleSpeaker.MINE to (500 to 1500), SubtitleSpeaker.NATIVE to (1500 to 2500), SubtitleSpeaker.UNREAD to (2500 to 3000)),
            mix.cues.map { it.speaker to (it.startMs to it.endMs) },
        )
        // Words shift by the cue's offset: 1000–1400 becomes 500–900.
        assertEquals(listOf(500 to 900, 900 to 1500), mix.cues[1].words.map { it.startMs to it.endMs })
        // native samples first, then the slice of the recording
        assertEquals(1, mix.pcm[0].toInt())
        // Index rate is the first value after the first native clip, and it holds the recording's
        // 3.
        assertEquals(3, mix.pcm[rate].toInt())

        val frames = VideoExporter.frameTimeline(mix.cues, 2800)
        // A new frame starts at each cue start and each word start. Word is -1 where no word is
        // current.
        assertEquals(listOf(0, 500, 900, 1500, 2500), frames.map { it.timeMs })
        assertEquals(listOf(0, 1, 1, 2, 3), frames.map { it.cue })
        assertEquals(listOf(-1, 0, 1, -1, -1), frames.map { it.word })

        val segs = VideoExporter.summarize(mix.cues, listOf(word("A", 0, 1), word("b", 1, 2, dp = "16", score = 20), word("C", null, null, score = 50)))
        // Only mix cues 1 and 3 (MINE and UNREAD) get segments. The native cues get none.
        assertEquals(listOf(VideoExporter.Segment(1, 50, 1), VideoExporter.Segment(3, 50, 0)), segs)
    }

    @Test fun exportRefusesWithoutATimelineWithMissingClipsOrWithNoAudio() {
        MediaCache.init(ctx)
        val meta = VideoExporter.Meta(0, "Day 0", 80, 80, 80, 80, 80, false)
        val out = File(ctx.cacheDir, "out.mp4")
        val recording = File(ctx.cacheDir, "rec.wav").also { WavPcm.writeWav(ByteArray(16_000), it) }
        // Gives the failure message, or null if export succeeds.
        fun refusal(sentences: List<Sentence>, words: List<AssessWord>, urls: List<String>) = runCatching {
            runBlocking { VideoExporter.export(ctx, recording, sentences, words, urls, meta, out) {} }
        }.exceptionOrNull()?.message

        val one = listOf(sentences[2])
        assertEquals("这段录音是旧版测评的成绩，没有字幕时间轴，请重新录制整段并测评", refusal(one, listOf(word("See", null, null)), emptyList()))
        val timed = listOf(word("See", 5_000, 5_300), word("you.", 5_300, 5_600))
        assertEquals("原版逐句音频不完整，请检查网络后重试", refusal(one, timed, emptyList()))
        val silent = File(ctx.cacheDir, "native.wav").also { WavPcm.writeWav(ByteArray(0), it) }
        // A native clip with zero bytes of audio triggers the zero-duration refusal.
        assertEquals("录音时长为 0，请重新录制", refusal(one, timed, listOf(silent.toURI().toString())))
    }
}
