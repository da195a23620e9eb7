/*
 * Builds a short practice video in three stages. First it decodes each native sentence clip and
 * the user's whole recording to 44.1 kHz mono samples, splices them so each sentence plays native
 * then mine, and re-times the subtitles to that spliced track. From the re-timed cues it then
 * works out the instants where the picture changes and a score for each of my sentences. Finally
 * it encodes the PCM to AAC, encodes one drawn frame per change instant to H.264, and muxes both
 * into an MP4. Data flows forward: the Mix's cues feed frameTimeline, summarize and muxVideo, and
 * encodeAudio's format and samples are handed to muxVideo.
 */
package com.talvitro.tingseek.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import com.talvitro.tingseek.audio.WavPcm
import com.talvitro.tingseek.net.AssessWord
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.coroutineScope

/**
 * 打卡短视频：原版与我的录音逐句交替的音轨，配逐词着色的双语字幕和成绩面板，编码成 MP4。
 * 导出流程见 [export]；这里是其中的各步。
 */
object VideoExporter {
    /**
     * Every millisecond/sample conversion in this object uses this rate, so 1,000 ms corresponds
     * to 44,100 samples.
     */
    internal const val RATE = 44_100
    /**
     * Frame size for the bitmap, the encoder format and the YUV buffer; toYuv420's 2×2 chroma grid
     * and its frame/4 plane size rely on both sides being even.
     */
    private const val WIDTH = 720
    private const val HEIGHT = 1280

    /** 画面上的课程与成绩。 */
    data class Meta(
        val day: Int,
        val title: String,
        val overall: Int,
        val accuracy: Int,
        val fluency: Int,
        val integrity: Int,
        val standard: Int,
        val isCustom: Boolean,
    )

    /** 画面在 [timeMs] 处变化：此后显示第 [cue] 条字幕（-1 为无）并高亮其中第 [word] 个词（-1 为无）。 */
    data class Frame(val timeMs: Int, val cue: Int, val word: Int)

    /** 交替音轨（44.1 kHz 单声道 16 位）与按它重排时间的字幕。 */
    class Mix(val pcm: ByteArray, val cues: List<SubtitleCue>)

    /** 我读的一句（[cue] 为字幕序号）的平均分与漏读词数。 */
    data class Segment(val cue: Int, val score: Int, val missed: Int)

    // ---- 音频 ----

    /**
     * 每句先放原版，再放录音里我读这句的那一段；字幕跟着重排时间，
     * 原版句为 NATIVE、我读的句保持原来的 MINE / UNREAD。
     */
    internal suspend fun prepareAlternatingAudio(
        context: Context,
        recording: File,
        nativeSentenceUrls: List<String>,
        cues: List<SubtitleCue>,
    ): Mix {
        /**
         * The files for the URLs are fetched inside a coroutine scope, which waits for any work it
         * launches, and are then decoded in list order. The result must hold one clip per cue, in
         * cue order, because alternate indexes it by cue position.
         */
        val natives = coroutineScope { nativeFiles(nativeSentenceUrls) }.map { decodeToMono44k(it) }
        /**
         * The recording's PCM is read as 16-bit little-endian samples and resampled as 16 kHz; a
         * null from WavPcm.pcmData becomes an export error with a user-facing message.
         */
        val mine = resample(
            WavPcm.pcmData(recording)?.let(::shorts) ?: throw VideoExportException("录音无效，请重新录制整段"),
            16_000,
        )
        return alternate(natives, mine, cues)
    }

    /** [prepareAlternatingAudio] 的拼接部分：原版片段与我的录音（都已是 44.1 kHz 样本）。 */
    internal fun alternate(natives: List<ShortArray>, mine: ShortArray, cues: List<SubtitleCue>): Mix {
        // out accumulates the spliced 16-bit little-endian PCM; total counts the samples written
        // and posMs is the playhead derived from it.
        val out = ByteArrayOutputStream()
        val retimed = ArrayList<SubtitleCue>()
        var total = 0L
        var posMs = 0
        // append recomputes posMs from the running sample total instead of adding each clip's
        // milliseconds, so rounding never accumulates: two clips of 22,050 samples give 500 ms,
        // then 1,000 ms.
        fun append(samples: ShortArray) {
            val b = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            samples.forEach { b.putShort(it) }
            out.write(b.array())
            total += samples.size
            posMs = (total * 1000 / RATE).toInt()
        }
        cues.forEachIndexed { i, cue ->
            val native = natives[i]
            val start = posMs
            append(native)
            // The native copy of the sentence carries no words, so no word is ever highlighted
            // while the original plays.
            retimed += SubtitleCue(cue.en, cue.cn, emptyList(), start, posMs, SubtitleSpeaker.NATIVE)
            // The cue's original millisecond range becomes sample indices in the recording,
            // clamped to its length; to is clamped to at least from, so a cue past the end yields
            // an empty slice instead of throwing. For example, 5,000–7,000 ms becomes samples
            // 220,500–308,700.
            val from = (cue.startMs.toLong() * RATE / 1000).toInt().coerceIn(0, mine.size)
            val to = (cue.endMs.toLong() * RATE / 1000).toInt().coerceIn(from, mine.size)
            // shift moves word times from recording time to spliced time. With the playhead at
            // 2,000 ms and the cue at 5,000 ms, shift is −3,000, so a word at 5,400 ms lands at
            // 2,400 ms. posMs still equals begin here because nothing is appended in between.
            val shift = posMs - cue.startMs
            val begin = posMs
            append(mine.copyOfRange(from, to))
            // The cue keeps its speaker (MINE or UNREAD); only its times and its words' times
            // change.
            retimed += cue.copy(
                startMs = begin,
                endMs = posMs,
                words = cue.words.map { it.copy(startMs = it.startMs + shift, endMs = it.endMs + shift) },
            )
        }
        // The returned list holds two cues per input cue, native first, so Frame.cue and
        // Segment.cue index this list and not the input.
        return Mix(out.toByteArray(), retimed)
    }

    /**
     * Reads little-endian 16-bit samples; an odd trailing byte is dropped by the integer halving.
     */
    private fun shorts(pcm: ByteArray): ShortArray {
        val b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
        return ShortArray(pcm.size / 2) { b.getShort() }
    }

    /** 线性插值重采样到 44.1 kHz。 */
    internal fun resample(src: ShortArray, fromRate: Int): ShortArray {
        // Same-rate or empty input is returned as the same array.
        if (fromRate == RATE || src.isEmpty()) return src
        // Output length scales by the rate ratio: 16,000 samples at 16 kHz become 44,100 samples.
        val n = (src.size.toLong() * RATE / fromRate).toInt()
        return ShortArray(n) { i ->
            val x = i.toDouble() * fromRate / RATE
            // x is output sample i's fractional position in the source. k and its neighbour are
            // clamped to the last sample, so the tail repeats that sample instead of reading past
            // the end. Example: for i = 1 from 16 kHz, x ≈ 0.363, so the value lies 36% of the way
            // from src[0] to src[1].
            val k = x.toInt().coerceAtMost(src.size - 1)
            val next = src[(k + 1).coerceAtMost(src.size - 1)]
            (src[k] + (next - src[k]) * (x - k)).toInt().toShort()
        }
    }

    /** 按内容解码：RIFF/WAVE 的 PCM 直接读；其它格式交给设备的解码器。结果为 44.1 kHz 单声道。 */
    private fun decodeToMono44k(file: File): ShortArray {
        // The whole file is read into memory; WAV is recognised by its RIFF and WAVE tags, not by
        // the file name.
        val bytes = file.readBytes()
        if (bytes.size > 12 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE") {
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // The chunk walk starts after the 12-byte RIFF header; until a fmt chunk is seen, the
            // format defaults to mono 16-bit with rate 0.
            var pos = 12
            var rate = 0
            var channels = 1
            var bits = 16
            while (pos + 8 <= bytes.size) {
                val id = String(bytes, pos, 4)
                val len = b.getInt(pos + 4)
                // A negative chunk length ends the walk and falls through to the
                // unsupported-format error.
                if (len < 0) break
                if (id == "fmt ") {
                    // Channel count, sample rate and bits per sample are read at fixed offsets
                    // from the chunk start.
                    channels = b.getShort(pos + 10).toInt()
                    rate = b.getInt(pos + 12)
                    bits = b.getShort(pos + 22).toInt()
                } else if (id == "data") {
                    // Only 16-bit data that follows a fmt chunk is accepted; a data chunk seen
                    // before fmt still has rate 0 and ends in the error.
                    if (bits != 16 || rate <= 0) break
                    // A declared data length running past the end of the file is cut to the bytes
                    // actually present.
                    val end = minOf(bytes.size, pos + 8 + len)
                    // Each frame averages its channels with integer division, so the stereo pair
                    // (1000, −2000) gives −500.
                    val frames = (end - pos - 8) / (2 * channels)
                    val mono = ShortArray(frames) { f ->
                        var sum = 0
                        for (c in 0 until channels) sum += b.getShort(pos + 8 + (f * channels + c) * 2)
                        (sum / channels).toShort()
                    }
                    return resample(mono, rate)
                }
                // Chunks are padded to even length, so an odd len skips one extra byte.
                pos += 8 + len + (len and 1)
            }
            // Reached when no usable data chunk was found.
            throw VideoExportException("原版音频格式不支持")
        }
        // Any non-WAV content, for example compressed audio, goes through the platform decoder.
        return decodeWithCodec(file)
    }

    /**
     * Decodes the first audio track with a platform decoder, reads its output as 16-bit PCM,
     * averages the channels to mono, and resamples at the last output rate reported.
     */
    private fun decodeWithCodec(file: File): ShortArray {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.path)
            // Picks the first track whose MIME type starts with audio/; if there is none, the file
            // is reported as undecodable.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw VideoExportException("原版音频无法解码")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()
            // Rate and channel count start from the container's track format and are replaced if
            // the decoder announces a different output format.
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // Collects one boxed Short per mono frame, converted to an array at the end.
            val out = ArrayList<Short>()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (true) {
                // Feeding and draining alternate in one loop with 10 ms timeouts, so neither side
                // blocks the other. Once the extractor runs dry, an empty end-of-stream input is
                // queued and feeding stops.
                if (!inputDone) {
                    val i = codec.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val n = extractor.readSampleData(codec.getInputBuffer(i)!!, 0)
                        if (n < 0) {
                            codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            // Each queued input keeps the extractor's presentation time for that
                            // sample.
                            codec.queueInputBuffer(i, 0, n, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val o = codec.dequeueOutputBuffer(info, 10_000)
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (o >= 0) {
                    // Output is read from info.offset as interleaved little-endian 16-bit samples;
                    // frames = size / (2 · channels).
                    val buf = codec.getOutputBuffer(o)!!.order(ByteOrder.LITTLE_ENDIAN)
                    buf.position(info.offset)
                    val frames = info.size / (2 * channels)
                    repeat(frames) {
                        var sum = 0
                        repeat(channels) { sum += buf.getShort() }
                        out += (sum / channels).toShort()
                    }
                    codec.releaseOutputBuffer(o, false)
                    // The loop ends only on an output buffer flagged end-of-stream.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            codec.stop()
            codec.release()
            return resample(out.toShortArray(), rate)
        } catch (e: VideoExportException) {
            throw e
        } catch (e: Exception) {
            throw VideoExportException("原版音频无法解码：${e.message}")
        } finally {
            // The extractor is released on every path, including errors.
            extractor.release()
        }
    }

    // ---- 时间轴与成绩 ----

    /** 画面变化的时刻：0、每条字幕与每个词的起止（都在 [0, totalMs) 内），按时间排好且不重复。 */
    fun frameTimeline(cues: List<SubtitleCue>, totalMs: Int): List<Frame> {
        // Seeded with 0 so a frame at 0 exists whenever totalMs > 0, even if the first cue starts
        // later; the sorted set drops duplicate instants.
        val times = sortedSetOf(0)
        for (c in cues) {
            times += c.startMs
            times += c.endMs
            for (w in c.words) {
                times += w.startMs
                times += w.endMs
            }
        }
        // At each instant the last cue covering it wins, and within that cue the first covering
        // word wins. End times are exclusive. Example: cue 1 spans [2000, 4000) with one word at
        // [2400, 2800); t = 2000 gives (1, −1), 2400 gives (1, 0) and 2800 gives (1, −1).
        return times.filter { it in 0 until totalMs }.map { t ->
            val cue = cues.indexOfLast { t >= it.startMs && t < it.endMs }
            val word = if (cue < 0) -1 else cues[cue].words.indexOfFirst { t >= it.startMs && t < it.endMs }
            Frame(t, cue, word)
        }.sortedWith(FrameTimeComparator()).distinctBy { it.timeMs }
    }

    /** 我读的每一句（MINE / UNREAD）：按空白切词的顺序逐词取评测结果，算平均分与漏读数。 */
    fun summarize(cues: List<SubtitleCue>, words: List<AssessWord>): List<Segment> {
        // cursor walks the assessment words in order across all non-native cues, so words must
        // list the graded words in the same order as the cues' text.
        var cursor = 0
        val out = ArrayList<Segment>()
        cues.forEachIndexed { i, cue ->
            if (cue.speaker == SubtitleSpeaker.NATIVE) return@forEachIndexed
            val n = cue.en.split(Regex("\\s+")).count { it.isNotEmpty() }
            // Both ends are capped at words.size, so once the words run out, later sentences get
            // an empty slice: score 0, missed 0.
            val mine = words.subList(minOf(cursor, words.size), minOf(cursor + n, words.size))
            cursor += n
            // Integer average: scores 90, 85 and 70 give 81.
            val avg = if (mine.isEmpty()) 0 else mine.sumOf { it.score } / mine.size
            // Segment.cue is the index i in the given cue list, which drawFrame matches against
            // Frame.cue; missed counts the words whose dp is "16".
            out += Segment(i, avg, mine.count { it.dp == "16" })
        }
        return out
    }

    // ---- 编码 ----

    /** AAC-LC 编码 [pcm]（单声道 16 位）；返回编码器的输出格式与各个编码块。 */
    fun encodeAudio(pcm: ByteArray, sampleRate: Int): Pair<MediaFormat, List<Pair<ByteBuffer, MediaCodec.BufferInfo>>> {
        // Mono AAC-LC at 96 kbit/s, requesting input buffers of 16,384 bytes.
        val mime = MediaFormat.MIMETYPE_AUDIO_AAC
        val format = MediaFormat.createAudioFormat(mime, sampleRate, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 96_000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
        }
        // A failure to create or configure the encoder becomes a VideoExportException before the
        // try, so the finally's stop/release only run on a started codec.
        val codec = try {
            MediaCodec.createEncoderByType(mime).apply { configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); start() }
        } catch (e: Exception) {
            throw VideoExportException("音频编码器不可用：${e.message}")
        }
        var outFormat: MediaFormat? = null
        val samples = ArrayList<Pair<ByteBuffer, MediaCodec.BufferInfo>>()
        var offset = 0
        var inputDone = false
        val info = MediaCodec.BufferInfo()
        try {
            while (true) {
                if (!inputDone) {
                    val i = codec.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val buf = codec.getInputBuffer(i)!!
                        buf.clear()
                        // n is the number of bytes that fit in this input buffer, rounded down to
                        // even so no sample is split; at the end of pcm it is 0 and end-of-stream
                        // is queued. pts counts the samples already fed: 88,200 bytes at 44.1 kHz
                        // is 1,000,000 µs.
                        val n = minOf(buf.remaining(), pcm.size - offset) and 1.inv()
                        val pts = offset / 2 * 1_000_000L / sampleRate
                        if (n <= 0) {
                            codec.queueInputBuffer(i, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            buf.put(pcm, offset, n)
                            codec.queueInputBuffer(i, 0, n, pts, 0)
                            offset += n
                        }
                    }
                }
                // One output drain per iteration, interleaved with feeding; outFormat is captured
                // from the format-change event.
                if (drainOnce(codec, info, samples) { outFormat = it }) break
            }
        } finally {
            codec.stop()
            codec.release()
        }
        // If no output format was announced before end-of-stream, the export fails because the
        // muxer needs it for the track.
        return (outFormat ?: throw VideoExportException("音频编码失败")) to samples
    }

    /** 取出 [codec] 的一个输出块放进 [samples]（跳过配置块），格式变化时交给 [onFormat]；到流末尾返回 true。 */
    private fun drainOnce(
        codec: MediaCodec,
        info: MediaCodec.BufferInfo,
        samples: MutableList<Pair<ByteBuffer, MediaCodec.BufferInfo>>,
        onFormat: (MediaFormat) -> Unit,
    ): Boolean {
        // A negative index other than a format change (nothing ready yet) returns false, so the
        // caller keeps looping.
        val o = codec.dequeueOutputBuffer(info, 10_000)
        if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) onFormat(codec.outputFormat)
        if (o < 0) return false
        // Codec-config and empty buffers are not kept, since the setup data travels in the output
        // format. Kept data is copied because the buffer goes back to the codec on release.
        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) samples += copy(codec.getOutputBuffer(o)!!, info)
        codec.releaseOutputBuffer(o, false)
        return info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
    }

    /**
     * Copies exactly [offset, offset + size) into a new heap buffer flipped for reading, with the
     * BufferInfo offset reset to 0 and time and flags kept; the source buffer's position and limit
     * are moved.
     */
    private fun copy(buf: ByteBuffer, info: MediaCodec.BufferInfo): Pair<ByteBuffer, MediaCodec.BufferInfo> {
        buf.position(info.offset)
        buf.limit(info.offset + info.size)
        val data = ByteBuffer.allocate(info.size).put(buf).also { it.flip() }
        return data to MediaCodec.BufferInfo().apply { set(0, info.size, info.presentationTimeUs, info.flags) }
    }

    /**
     * 逐帧画出字幕与成绩，H.264 编码后与 [audioSamples] 一起写进 MP4；[onProgress] 报告 0..1 之间的进度。
     */
    fun muxVideo(
        outFile: File,
        frames: List<Frame>,
        cues: List<SubtitleCue>,
        segs: List<Segment>,
        meta: Meta,
        totalMs: Int,
        audioFormat: MediaFormat,
        audioSamples: List<Pair<ByteBuffer, MediaCodec.BufferInfo>>,
        onProgress: (Float) -> Unit,
    ) {
        val mime = MediaFormat.MIMETYPE_VIDEO_AVC
        val codec = try { MediaCodec.createEncoderByType(mime) } catch (e: Exception) {
            throw VideoExportException("视频编码器不可用：${e.message}")
        }
        // If the encoder's colour-format query fails, the list is empty and semi-planar is used.
        val colors = runCatching { codec.codecInfo.getCapabilitiesForType(mime).colorFormats.toList() }.getOrDefault(emptyList())
        // Planar is chosen only when the encoder lists planar and not semi-planar; toYuv420 is
        // told the same choice, so the bytes match the configured layout.
        val planar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar in colors &&
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar !in colors
        val format = MediaFormat.createVideoFormat(mime, WIDTH, HEIGHT).apply {
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                if (planar) MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                else MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            )
            // The encoder is told 30 fps, but frames are queued only at change instants with their
            // own timestamps, so each drawn picture lasts until the next change.
            setInteger(MediaFormat.KEY_BIT_RATE, 2_000_000)
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }
        // One bitmap, pixel array and YUV array are reused for every frame; YUV takes 1.5 bytes
        // per pixel, 1,382,400 bytes at 720×1280.
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val argb = IntArray(WIDTH * HEIGHT)
        val yuv = ByteArray(WIDTH * HEIGHT * 3 / 2)
        // 最后补一帧在 totalMs，让画面一直持续到音频结束。
        val all = frames + Frame(totalMs, frames.lastOrNull()?.cue ?: -1, -1)
        var videoFormat: MediaFormat? = null
        val videoSamples = ArrayList<Pair<ByteBuffer, MediaCodec.BufferInfo>>()
        val info = MediaCodec.BufferInfo()
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            // next runs from 0 to all.size: lower values draw and queue frame next, all.size
            // queues end-of-stream at totalMs, and after that feeding stops while draining
            // continues.
            var next = 0
            while (true) {
                if (next <= all.size) {
                    val i = codec.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        if (next == all.size) {
                            codec.queueInputBuffer(i, 0, 0, totalMs * 1000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        } else {
                            val f = all[next]
                            drawFrame(canvas, f, cues, segs, meta)
                            bitmap.getPixels(argb, 0, WIDTH, 0, 0, WIDTH, HEIGHT)
                            toYuv420(argb, yuv, planar)
                            val buf = codec.getInputBuffer(i)!!
                            buf.clear()
                            // The frame is truncated if the encoder's input buffer is smaller than
                            // the YUV size.
                            buf.put(yuv, 0, minOf(yuv.size, buf.remaining()))
                            codec.queueInputBuffer(i, 0, minOf(yuv.size, buf.capacity()), f.timeMs * 1000L, 0)
                            // Encoding reports progress up to 0.9 and muxing fills 0.9 to 0.99.
                            onProgress(0.9f * next / all.size)
                        }
                        next++
                    }
                }
                if (drainOnce(codec, info, videoSamples) { videoFormat = it }) break
            }
        } catch (e: VideoExportException) {
            throw e
        } catch (e: Exception) {
            throw VideoExportException("视频编码失败：${e.message}")
        } finally {
            // stop is wrapped because it throws if the codec never started; release and bitmap
            // recycling still run.
            runCatching { codec.stop() }
            codec.release()
            bitmap.recycle()
        }

        val muxer = MediaMuxer(outFile.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            // Both tracks are added before start, as the muxer requires; a missing video format
            // aborts.
            val video = muxer.addTrack(videoFormat ?: throw VideoExportException("视频编码失败"))
            val audio = muxer.addTrack(audioFormat)
            muxer.start()
            // Video and audio samples are merged and sorted by presentation time so the file
            // interleaves the two tracks; duplicate() lets the write read the stored buffer
            // without moving its position.
            val merged = videoSamples.map { video to it } + audioSamples.map { audio to it }
            merged.sortedBy { it.second.second.presentationTimeUs }.forEachIndexed { k, (track, sample) ->
                muxer.writeSampleData(track, sample.first.duplicate(), sample.second)
                onProgress(0.9f + 0.09f * k / merged.size)
            }
            muxer.stop()
        } catch (e: VideoExportException) {
            throw e
        } catch (e: Exception) {
            throw VideoExportException("视频封装失败：${e.message}")
        } finally {
            muxer.release()
        }
    }

    /**
     * Writes Y for every pixel and one U/V pair per 2×2 block, taken from the block's top-left
     * pixel (even x and y). Planar writes U from 921,600 and V from 1,152,000 (WIDTH·HEIGHT and
     * 1.25·WIDTH·HEIGHT); semi-planar writes interleaved U,V pairs from 921,600. Each fixed-point
     * weighted sum is shifted right by 8, offset, and clamped to 0..255.
     */
    private fun toYuv420(argb: IntArray, out: ByteArray, planar: Boolean) {
        val frame = WIDTH * HEIGHT
        var uv = frame
        var v = frame + frame / 4
        for (y in 0 until HEIGHT) {
            for (x in 0 until WIDTH) {
                val c = argb[y * WIDTH + x]
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF
                out[y * WIDTH + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte()
                if (y % 2 == 0 && x % 2 == 0) {
                    val u = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                    val vv = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                    if (planar) {
                        out[uv++] = u
                        out[v++] = vv
                    } else {
                        out[uv++] = u
                        out[uv++] = vv
                    }
                }
            }
        }
    }

    // ---- 画面 ----

    private fun drawFrame(canvas: Canvas, frame: Frame, cues: List<SubtitleCue>, segs: List<Segment>, meta: Meta) {
        // Repaints the whole canvas each frame: the background, header and score card always, and
        // the speaker, sentence score and subtitles only when frame.cue names a cue.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = LinearGradient(0f, 0f, 0f, HEIGHT.toFloat(), Color.rgb(0xEE, 0xDC, 0xD0), Color.rgb(0xDD, 0xE2, 0xEA), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, WIDTH.toFloat(), HEIGHT.toFloat(), paint)
        val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x11, 0x11, 0x13) }

        // 课程
        text.textSize = 34f
        text.typeface = Typeface.DEFAULT
        // The Day label is skipped for custom lessons; the text colour is reset right after
        // because also changed the shared paint.
        if (!meta.isCustom) canvas.drawText("Day ${meta.day}", 60f, 110f, text.also { it.color = Color.rgb(0xD9, 0x59, 0x0F) })
        text.color = Color.rgb(0x11, 0x11, 0x13)
        text.textSize = 44f
        text.typeface = Typeface.DEFAULT_BOLD
        // Titles are cut to 18 characters.
        canvas.drawText(meta.title.take(18), 60f, 170f, text)

        // 成绩面板
        val card = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.drawRoundRect(RectF(40f, 220f, WIDTH - 40f, 440f), 32f, 32f, card)
        text.textSize = 110f
        text.color = scoreColor(meta.overall)
        canvas.drawText("${meta.overall}", 80f, 380f, text)
        text.textSize = 30f
        text.typeface = Typeface.DEFAULT
        text.color = Color.rgb(0x63, 0x63, 0x68)
        // The sub-scores form a 2×2 grid at column i % 2 and row i / 2, so the fourth sits at x =
        // 520, y = 370.
        listOf("准确" to meta.accuracy, "流利" to meta.fluency, "完整" to meta.integrity, "标准" to meta.standard)
            .forEachIndexed { i, (name, v) -> canvas.drawText("$name $v", 360f + (i % 2) * 160f, 310f + (i / 2) * 60f, text) }

        // Frames with cue −1 stop here, showing only the header and the score card.
        val cue = cues.getOrNull(frame.cue) ?: return
        // 谁在读
        text.textSize = 30f
        text.color = Color.rgb(0xD9, 0x59, 0x0F)
        canvas.drawText(
            when (cue.speaker) { SubtitleSpeaker.NATIVE -> "原版"; SubtitleSpeaker.MINE -> "我"; SubtitleSpeaker.UNREAD -> "未读" },
            60f, 560f, text,
        )
        // Only sentences with a Segment (MINE or UNREAD) get the score line.
        segs.firstOrNull { it.cue == frame.cue }?.let { s ->
            text.color = Color.rgb(0x63, 0x63, 0x68)
            canvas.drawText("本句 ${s.score} 分 · 漏读 ${s.missed}", 200f, 560f, text)
        }

        // 英文字幕：逐词按分数着色，漏读的灰掉，当前词加底色
        val en = SpannableString(cue.en)
        // Words whose character range is empty or outside the sentence are left unstyled rather
        // than passed to setSpan.
        cue.words.forEachIndexed { i, w ->
            if (w.start < 0 || w.endIdx > cue.en.length || w.start >= w.endIdx) return@forEachIndexed
            val color = if (w.missed) Color.rgb(0x8E, 0x8E, 0x93) else scoreColor(w.score)
            en.setSpan(ForegroundColorSpan(color), w.start, w.endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (i == frame.word) en.setSpan(BackgroundColorSpan(Color.rgb(0xFF, 0xF2, 0xE8)), w.start, w.endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        text.textSize = 52f
        text.color = Color.rgb(0x11, 0x11, 0x13)
        text.typeface = Typeface.DEFAULT_BOLD
        // English wraps within WIDTH − 120 = 600 px, drawn from x = 60.
        val enLayout = StaticLayout.Builder.obtain(en, 0, en.length, text, WIDTH - 120).setAlignment(Layout.Alignment.ALIGN_NORMAL).build()
        canvas.withTranslation(60f, 620f) { enLayout.draw(canvas) }
        cue.cn?.let { cn ->
            val cnPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 36f; color = Color.rgb(0x63, 0x63, 0x68) }
            val cnLayout = StaticLayout.Builder.obtain(cn, 0, cn.length, cnPaint, WIDTH - 120).build()
            // The Chinese line starts 40 px below the English layout's measured height.
            canvas.withTranslation(60f, 660f + enLayout.height) { cnLayout.draw(canvas) }
        }
    }

    /**
     * Colour bands: 90 and above, 60–89, and below 60.
     */
    private fun scoreColor(v: Int): Int = when {
        v >= 90 -> Color.rgb(0x0B, 0x7A, 0x4E)
        v >= 60 -> Color.rgb(0xB4, 0x75, 0x00)
        else -> Color.rgb(0xC6, 0x3B, 0x27)
    }
}
