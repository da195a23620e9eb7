/*
 * Exports a recording as a subtitled video on the default dispatcher. It first checks that a
 * subtitle timeline exists and that each sentence has a native audio URL. It then builds
 * alternating audio, derives the duration from the PCM length, lays out frames and summaries,
 * encodes the audio and muxes it with the video while reporting progress.
 */
package com.talvitro.tingseek.video

import android.content.Context
import com.talvitro.tingseek.net.AssessWord
import com.talvitro.tingseek.net.Sentence
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun VideoExporter.export(
    context: Context,
    recording: File,
    sentences: List<Sentence>,
    assessWords: List<AssessWord>,
    nativeSentenceUrls: List<String>,
    meta: VideoExporter.Meta,
    outFile: File,
    onProgress: (Float) -> Unit,
): File = withContext(Dispatchers.Default) {
    val cues = SubtitleTrack.build(sentences, assessWords)
        ?: throw VideoExportException("这段录音是旧版测评的成绩，没有字幕时间轴，请重新录制整段并测评")
    if (nativeSentenceUrls.size != sentences.size)
        throw VideoExportException("原版逐句音频不完整，请检查网络后重试")

    val appContext = context.applicationContext
    val m = prepareAlternatingAudio(appContext, recording, nativeSentenceUrls, cues)
    // 44.1kHz 16 位单声道：每秒 88200 字节
    val totalMs = (m.pcm.size * 1000L / 88_200L).toInt()
    if (totalMs <= 0) throw VideoExportException("录音时长为 0，请重新录制")

    val frames = frameTimeline(m.cues, totalMs)
    val segs = summarize(m.cues, assessWords)
    // Any existing output file is removed before muxing writes a new one.
    outFile.delete()
    // 先编码音频，再与视频一起写入容器
    val (format, outputs) = encodeAudio(m.pcm, RATE)
    muxVideo(outFile, frames, m.cues, segs, meta, totalMs, format, outputs, onProgress)
    // The final 1f is sent after muxing, whatever progress the mux reported last.
    onProgress(1f)
    outFile
}
