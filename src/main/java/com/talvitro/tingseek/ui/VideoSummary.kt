/*
 * Builds a summary video from the whole-passage recording and its cached assessment, then saves it
 * to the gallery. onSummaryClick is the entry point: it launches a storage permission request when
 * MediaStoreSaver needs the legacy permission and it is not granted, and otherwise calls
 * runSummary directly. onStoragePermissionResult calls runSummary only when the request was
 * granted. runSummary runs its cache checks synchronously, then sets the shared exporting and
 * progress states and does the slow work in a coroutine.
 */
package com.talvitro.tingseek.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.talvitro.tingseek.store.AssessCacheStore
import com.talvitro.tingseek.video.MediaStoreSaver
import com.talvitro.tingseek.video.VideoExporter
import com.talvitro.tingseek.video.export
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All reads and writes of the exporting flag and progress value in this code go through these four
 * helpers.
 */
private fun readFlag(s: MutableState<Boolean>): Boolean = s.value
private fun writeFlag(s: MutableState<Boolean>, value: Boolean) { s.value = value }
private fun readProgress(s: MutableState<Float>): Float = s.value
private fun writeProgress(s: MutableState<Float>, value: Float) { s.value = value }

// 用整段录音及其缓存的测评结果生成总结视频，并保存到相册。
private fun runSummary(
    model: LessonModel,
    onSummary: () -> Unit,
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    progress: MutableState<Float>,
    context: Context,
) {
    val audioFile = model.learnedFile
    if (audioFile == null) {
        Toaster.show("请先到「整段」阶段完成录音")
        return
    }
    // 无整段测评结果时提示去「整段」做测评。
    if (AssessCacheStore.savedAt(model.userId, model.detail.id, -1) == null) {
        Toaster.show("请先在「整段」完成测评，再生成视频")
        return
    }
    // The recording changed after the cached assessment was saved → ask to re-assess.
    if (AssessCacheStore.isStale(model.userId, model.detail.id, -1, audioFile)) {
        Toaster.show("录音已更新 · 请重新测评后再生成视频")
        return
    }
    // onSummary runs only after the recording and the cached assessment pass all three checks, and
    // before any export work begins.
    onSummary()
    // The flag and progress are set before launch, so the UI changes at once; the finally block
    // clears the flag on every outcome, including the early return@launch exits and exceptions.
    writeFlag(exporting, true)
    writeProgress(progress, 0f)
    scope.launch {
        try {
            // Decoding and hashing run on Dispatchers.Default; a null PCM result means the
            // recording cannot be used and ends the export.
            val pcm = withContext(Dispatchers.Default) { videoSummaryPcmBase64(audioFile) }
            if (pcm == null) {
                Toaster.show("录音无效，请重新录制整段")
                return@launch
            }
            val hash = withContext(Dispatchers.Default) { videoSummaryHash(pcm) }
            // load uses the same user, lesson and -1 key as savedAt and isStale, plus the hash of
            // the current PCM; a null result or one with null words stops the export.
            val full = AssessCacheStore.load(model.userId, model.detail.id, -1, hash)
            if (full == null || full.words == null) {
                Toaster.show("测评结果与当前录音不匹配，请重新测评")
                return@launch
            }
            // The temporary file is named by lesson id, so a later export for the same lesson
            // writes to the same cache path.
            val outFile = File(context.cacheDir, "tingseek_summary_${model.detail.id}.mp4")
            // mapNotNull drops sentences that have no native URL, so this list can be shorter than
            // sentences.
            val nativeImages = (model.detail.sentences.indices).mapNotNull { model.nativeSentenceUrl(it) }
            VideoExporter.export(
                context = context,
                recording = audioFile,
                nativeSentenceUrls = nativeImages,
                sentences = model.detail.sentences,
                assessWords = full.words,
                meta = VideoExporter.Meta(
                    day = model.detail.day,
                    title = model.detail.title,
                    overall = full.overall,
                    accuracy = full.accuracy,
                    fluency = full.fluency,
                    integrity = full.integrity,
                    standard = full.standard,
                    isCustom = model.detail.id.startsWith("custom_"),
                ),
                outFile = outFile,
            ) { p -> writeProgress(progress, p) }
            // The gallery name adds the current time in milliseconds, so two exports of Day 3 get
            // different names.
            MediaStoreSaver.saveVideo(
                context, outFile, "TingSeek_Day${model.detail.day}_${System.currentTimeMillis()}.mp4"
            )
            outFile.delete()
            Toaster.show("视频已保存到相册")
        } catch (e: Exception) {
            // The exception's own message is shown when it has one; otherwise the generic failure
            // text is shown.
            Toaster.show(e.message ?: "视频生成失败")
        } finally {
            writeFlag(exporting, false)
        }
    }
}

// 存储权限申请结果回调：授权后继续生成，否则提示。
internal fun onStoragePermissionResult(
    model: LessonModel,
    onSummary: () -> Unit,
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    progress: MutableState<Float>,
    context: Context,
    granted: Boolean,
) {
    if (granted) {
        runSummary(model, onSummary, scope, exporting, progress, context)
    } else {
        Toaster.show("没有存储权限，无法保存到相册")
    }
}

// 点击生成：旧系统需要写存储权限时先申请，否则直接生成。
internal fun onSummaryClick(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    model: LessonModel,
    onSummary: () -> Unit,
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    progress: MutableState<Float>,
) {
    // The permission check runs only when needsLegacyPermission is true, because &&
    // short-circuits.
    if (MediaStoreSaver.needsLegacyPermission &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    } else {
        runSummary(model, onSummary, scope, exporting, progress, context)
    }
}
