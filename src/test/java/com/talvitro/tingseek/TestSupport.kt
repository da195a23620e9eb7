package com.talvitro.tingseek

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import com.talvitro.tingseek.audio.EarTrainingPlaybackService
import com.talvitro.tingseek.audio.MediaCache
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.store.AssessCacheStore
import com.talvitro.tingseek.store.RecordingStore
import com.talvitro.tingseek.stubs.ReplacementServer
import com.talvitro.tingseek.ui.PHASES
import com.talvitro.tingseek.ui.Toaster
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Starts the replacement server on a free port and sets up what MainActivity.onCreate does, with
 * ApiClient pointed at the server and no stored token.
 */
fun startServer(): ReplacementServer {
    // The stores are initialised before baseUrl and token are set, so nothing init reads from
    // storage can override the server address or leave a token behind.
    val server = ReplacementServer().start()
    val ctx = RuntimeEnvironment.getApplication()
    ApiClient.init(ctx)
    RecordingStore.init(ctx)
    AssessCacheStore.init(ctx)
    MediaCache.init(ctx)
    ApiClient.baseUrl = server.baseUrl
    // Each test starts signed out; only register() or a direct assignment sets a token.
    ApiClient.token = null
    return server
}

/** Registers [identifier] through ApiClient (which stores the token), reading the captcha off the server. */
fun ReplacementServer.register(identifier: String, days: Int? = 0, password: String = "password123") {
    runBlocking {
        val c = ApiClient.captcha()
        // The captcha answer is read off the server; the !! fails the test at once if the server
        // holds no code for that id.
        ApiClient.register(identifier, password, "Tester", c.id, captchaCode(c.id)!!)
    }
    // The default 0 grants nothing; null is not 0, so it is passed on to grantDays.
    if (days != 0) grantDays(identifier, days)
}

/** Runs the main looper until [done] holds, while IO work finishes on other threads. */
fun awaitMain(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // The looper is idled before done() is checked, so a condition that already holds returns
    // without sleeping.
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // This throws IllegalStateException("timed out") after timeoutMs, so a stuck condition
        // fails instead of hanging.
        check(System.currentTimeMillis() < end) { "timed out" }
        // Sleeping lets IO threads make progress between idles.
        Thread.sleep(10)
    }
}

/** Declares ComponentActivity, in which compose tests host a single screen (ui-test-manifest's part). */
class HostActivityRule : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        // Without this entry, the compose rule cannot launch ComponentActivity under Robolectric;
        // it must run before that rule.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

/** waitUntil that also runs what coroutines posted to the main looper (Dispatchers.Main). */
fun ComposeTestRule.await(done: () -> Boolean) = waitUntil(15_000) {
    // waitUntil alone does not drain the main looper, so work posted through Dispatchers.Main
    // would never run.
    shadowOf(Looper.getMainLooper()).idle()
    done()
}

/** Waits until some node shows [text]. */
fun ComposeTestRule.awaitText(text: String) = await { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/**
 * The host's microphone: RECORD_AUDIO granted and a 440 Hz tone of slowly rising loudness (so no two
 * takes are alike), delivered [speedup] times faster than real time.
 */
fun toneMicrophone(speedup: Int = 1) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    var t = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            // At 16 kHz and 16-bit mono, 32 bytes last 1 ms, so a read of 3200 bytes sleeps 100
            // ms, or 10 ms at speedup 10.
            Thread.sleep(sizeInBytes / 32L / speedup)
            for (i in 0 until sizeInBytes / 2) {
                // The amplitude is 4000 plus 1 for every 800 samples (50 ms), wrapping after 4000
                // steps, so it peaks at 7999 and fits in 16 bits.
                val s = ((4000 + t / 800 % 4000) * sin(2 * Math.PI * 440 * t++ / 16_000)).toInt()
                // Each sample is written little-endian: the low byte first, then the high byte.
                audioData[offsetInBytes + 2 * i] = s.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (s shr 8).toByte()
            }
            // Every request is filled in full, so the recorder never sees a short read.
            return sizeInBytes
        }
    })
}

/**
 * A tall phone screen for tests from the start. Robolectric's default width, since wider dialogs
 * holding a text field never settle under Compose's test idling there.
 */
const val PHONE = "w320dp-h800dp"

/** Launches MainActivity pointed at [server] through the tl_base extra, as a run on a device is. */
fun launchApp(server: ReplacementServer): ActivityScenario<MainActivity> = ActivityScenario.launch(
    Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("tl_base", server.baseUrl),
)

/** Clicks the last node that shows exactly [text] (a button after a tab of the same name, say). */
fun ComposeTestRule.clickLast(text: String) {
    val nodes = onAllNodesWithText(text)
    // If no node matches, the index is -1 and the lookup fails instead of clicking something else.
    nodes[nodes.fetchSemanticsNodes().size - 1].performClick()
}

/**
 * The host's side of ear training: a PCM decoder for ExoPlayer and the bound playback service,
 * whose controller the test destroys at its end.
 */
fun bindPlaybackService(): ServiceController<EarTrainingPlaybackService> {
    val app = RuntimeEnvironment.getApplication()
    // ExoPlayer needs a decoder for "audio/raw"; without one registered, the queue cannot play.
    val raw = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/raw") }
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName("c2.android.raw.decoder").setIsEncoder(false)
            .setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(raw).setIsEncoder(false).build(),
            )
            .build(),
    )
    // The decoder copies input to output unchanged.
    ShadowMediaCodec.addDecoder("c2.android.raw.decoder", ShadowMediaCodec.CodecConfig(64_000, 64_000) { input, output -> output.put(input) })
    val service = Robolectric.buildService(EarTrainingPlaybackService::class.java).create()
    val component = ComponentName(app, EarTrainingPlaybackService::class.java)
    // bindService calls made by the app receive this instance's binder, so any controller talks to
    // the service created here.
    shadowOf(app).setComponentNameAndServiceForBindService(
        component, service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)),
    )
    // The caller owns the controller and must destroy it after releasing its player.
    return service
}

/** Keeps every toast the app shows during a test; Toaster itself holds only the current one. */
class ToastWatcher : ExternalResource() {
    val shown = mutableListOf<String>()
    private var handle: ObserverHandle? = null

    override fun before() {
        // The observer fires on every snapshot write anywhere, not only on Toaster's.
        handle = Snapshot.registerGlobalWriteObserver {
            // The same text is not added twice in a row, so repeated writes during one toast
            // record it once. The same toast shown twice in a row is also recorded only once.
            Toaster.current?.msg?.let { if (shown.lastOrNull() != it) shown += it }
        }
    }

    override fun after() {
        // Dispose the observer so that observers from earlier tests do not pile up and keep
        // recording.
        handle?.dispose()
    }
}

/** Waits until the app has shown the toast [text]. */
fun ComposeTestRule.awaitToast(toasts: ToastWatcher, text: String) {
    val end = System.currentTimeMillis() + 15_000
    while (text !in toasts.shown) {
        check(System.currentTimeMillis() < end) { "no toast \"$text\" among ${toasts.shown}" }
        // Sleeping first gives background work time before waitForIdle runs the UI.
        Thread.sleep(20)
        waitForIdle()
    }
}

/** Presses back until the lesson (its phase bar) is gone: a few presses at most. */
fun ActivityScenario<MainActivity>.leaveLesson(compose: ComposeTestRule) {
    // The phase bar's first label marks the lesson. The loop makes at most PHASES.size + 1 presses
    // and returns as soon as the label is gone.
    repeat(PHASES.size + 1) {
        if (compose.onAllNodes(hasText(PHASES[0].first)).fetchSemanticsNodes().isEmpty()) return
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }
    // This check covers the case where the last press still left the lesson open.
    check(compose.onAllNodes(hasText(PHASES[0].first)).fetchSemanticsNodes().isEmpty()) { "the lesson did not close" }
}
