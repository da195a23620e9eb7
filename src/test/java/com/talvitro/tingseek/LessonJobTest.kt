/*
 * Drives MainActivity end to end under Robolectric against the replacement server, with one
 * account registered and granted 30 days before any test runs. Each test enters the first lesson
 * through openLesson, which taps the start button and skips the intro. It then moves between
 * phases with phase, which clicks a phase's tab and waits for that phase's own text. Recording
 * relies on the tone microphone set up in init, which runs ten times faster than real time, so
 * stopAfter sleeps a tenth of the wanted speech length before tapping the countdown button. Toasts
 * are caught by the ToastWatcher rule and awaited by their text.
 */
package com.talvitro.tingseek

import android.content.ContentUris
import android.media.MediaFormat
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.talvitro.tingseek.audio.WavPcm
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.net.asCore
import com.talvitro.tingseek.store.AssessCacheStore
import com.talvitro.tingseek.store.RecKind
import com.talvitro.tingseek.store.RecordingStore
import com.talvitro.tingseek.ui.PHASES
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer

/** Jobs from the start: a lesson's five phases, recording and assessing, completing it, the check-in video. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class LessonJobTest {
    /**
     * The empty rule hosts no content of its own; each test launches MainActivity through
     * ActivityScenario, and the rule only finds and drives that activity's nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val toasts = ToastWatcher()
    /**
     * Built as a field, so each test instance gets its own server; the registration stores the new
     * token in ApiClient before any activity starts.
     */
    private val server = startServer().also { it.register("13100000001", days = 30) }

    init {
        // The host's media: every clip plays for one second; a microphone hears a tone.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        // With a speedup of 10, a read of N bytes sleeps N/320 ms instead of N/32 ms, so one
        // second of 16 kHz 16-bit audio (32,000 bytes) arrives in about 100 ms.
        toneMicrophone(speedup = 10)
    }

    @After fun stop() {
        // The microphone source is set statically on ShadowAudioRecord, so it is cleared here
        // before the server goes down.
        ShadowAudioRecord.clearSource()
        server.stop()
    }

    /**
     * Returns the scenario so that callers can wrap it in use, which closes the activity when the
     * test ends.
     */
    private fun openLesson(): ActivityScenario<MainActivity> = launchApp(server).also {
        compose.awaitText("开始学习")
        compose.onNodeWithText("开始学习").performClick()
        compose.awaitText("跳过")
        compose.onNodeWithText("跳过").performClick()
    }

    private fun phase(i: Int) {
        compose.onNodeWithText(PHASES[i].first).performClick()
        // Phase 4 shows a completion headline in place of its own text, so that case waits for
        // "太棒了！" and every other index waits for PHASES[i].second.
        compose.awaitText(if (i == 4) "太棒了！" else PHASES[i].second)
    }

    /** Taps the record button showing a countdown, after [seconds] of speech (a tenth of that in real time). */
    private fun stopAfter(seconds: Double) {
        // Matches a node whose text is digits followed by "秒", which is how the record button
        // reads while it counts.
        val countdown = SemanticsMatcher("a countdown") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("\\d+秒").matches(it.text) } == true
        }
        // Waits until recording has really started, so the sleep below measures speech and not
        // start-up time.
        compose.await { compose.onAllNodes(countdown).fetchSemanticsNodes().isNotEmpty() }
        // seconds * 100 ms is a tenth of the speech length in real time. For example, 16.0 sleeps
        // 1,600 ms, and at a speedup of 10 the tone delivers about 16 seconds of audio.
        Thread.sleep((seconds * 100).toLong())
        compose.onNode(countdown).performClick()
    }

    private fun toast(text: String) = compose.awaitToast(toasts, text)

    @Test fun aLessonOpensAndMovesThroughItsPhases() {
        openLesson().use { app ->
            compose.awaitText(PHASES[0].second)
            compose.onNodeWithText("Hello").assertExists()
            // Phase 0 is already showing after the skip, so the loop visits phases 1 through 4 in
            // order.
            for (i in 1..4) phase(i)
            // back steps to the phase before, and at the first phase leaves the lesson
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.awaitText(PHASES[3].second)
            // One press has left the lesson on phase 3, and leaveLesson keeps pressing back until
            // the phase bar is gone.
            app.leaveLesson(compose)
        }
    }

    @Test fun aSentenceAndTheWholePassageAreRecordedAndAssessed() {
        openLesson().use {
            phase(2)
            // More than one node reads "录音" here, and the record button is the last of them.
            compose.clickLast("录音")
            stopAfter(2.0)
            toast("已完成录音")
            compose.onNodeWithText("测本句").performClick()
            // Accepts the prompt that the first sentence assessment raises before it runs.
            compose.onNodeWithText("允许").performClick()
            compose.awaitText("本句测评")
            // The sentence just scored has used one of the 20 daily assessments.
            compose.awaitText("今日剩余 19/20 次")
            compose.onNodeWithText("关闭").performClick()

            phase(3)
            compose.clickLast("录音")
            // A 5-second take falls below the 10-second minimum for the whole passage, so it is
            // rejected and the test records again; a 16-second take is accepted.
            stopAfter(5.0)
            toast("时长不能低于10秒，请重录。")
            compose.clickLast("录音")
            stopAfter(16.0)
            toast("整段已录制")
            compose.onNodeWithText("测全段").performClick()
            compose.awaitText("整段测评")
            // This is the fresh account's first passage score, so it is shown as a new record.
            compose.awaitText("新纪录")
            compose.onNodeWithText("去复盘").performClick()
            compose.awaitText("整段得分")
        }
    }

    @Test fun completingTheLessonUnlocksTheNextDay() {
        openLesson().use {
            phase(4)
            // The button sits below the visible part of the 800dp-tall screen, so it is scrolled
            // into view first.
            compose.onNodeWithText("今日完成").performScrollTo().performClick()
            toast("已完成打卡 🎉")
            compose.awaitText("已解锁 2 课")
        }
    }

    @Test fun theCheckInVideoIsMadeAndSavedToTheGallery() {
        // The whole passage was recorded and assessed earlier.
        val user = runBlocking { ApiClient.me().id }
        // Twelve seconds of 16 kHz mono 16-bit PCM takes 16,000 × 2 × 12 = 384,000 bytes, which is
        // above the 10-second passage minimum.
        val pcm = ByteBuffer.allocate(16_000 * 2 * 12).order(ByteOrder.LITTLE_ENDIAN)
        // Loudness starts at 4000 and rises by one every 800 samples, reaching 4239 at sample
        // 191,999, so each sample stays well inside the Short range.
        for (t in 0 until 16_000 * 12) pcm.putShort(((4000 + t / 800) * sin(2 * Math.PI * 440 * t / 16_000)).toInt().toShort())
        val take = File(RuntimeEnvironment.getApplication().cacheDir, "full.wav").also { WavPcm.writeWav(pcm.array(), it) }
        val full = RecordingStore.save(take, user, "day_0", RecKind.Full)!!
        val b64 = WavPcm.base64Pcm(full)!!
        // The hash goes both to assess and to asCore, which ties the cached result to this exact
        // audio.
        val hash = WavPcm.sha256Hex(b64)
        val text = runBlocking { ApiClient.lesson("day_0") }.sentences.joinToString(" ") { it.en }
        // Scores the whole passage text, with the sentences joined by spaces, against the take and
        // caches the result under the same user, lesson and -1 that the assess call used.
        AssessCacheStore.save(runBlocking { ApiClient.assess(text, b64, hash, "day_0", -1) }.asCore(hash), user, "day_0", -1)
        // Backdates the recording by a minute, so its modification time is earlier than the
        // assessment cache written just before.
        full.setLastModified(System.currentTimeMillis() - 60_000)

        // The host's codecs and gallery.
        for (mime in listOf(MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_VIDEO_AVC)) {
            // These are pass-through encoders: each copies its input buffer to its output, so the
            // video pipeline produces bytes without real encoding.
            ShadowMediaCodec.addEncoder(mime, ShadowMediaCodec.CodecConfig(1_500_000, 1_500_000) { input, output -> output.put(input) })
        }
        val gallery = ByteArrayOutputStream()
        // The same stream is registered for ids 1 to 9, so whichever of these ids the gallery
        // insert gets, the written bytes land in gallery.
        for (id in 1L..9L) {
            shadowOf(RuntimeEnvironment.getApplication().contentResolver)
                .registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), gallery)
        }

        openLesson().use {
            phase(4)
            compose.onNodeWithText("生成今日打卡短视频").performScrollTo().performClick()
            toast("视频已保存到相册")
            // A non-empty stream shows that video bytes were really written to the gallery, and
            // not only that the toast appeared.
            assertTrue(gallery.size() > 0)
        }
    }
}
