/*
 * Exercises AudioManager directly under Robolectric. It covers microphone recording to a WAV file,
 * one-shot playback that suspends until the clip ends or stopAll runs, and the looping queue
 * played through the bound playback service. The server from startServer serves the word audio
 * URLs, and the microphone is the tone source from toneMicrophone. Tests advance the main looper
 * by hand, so clip timing is checked against simulated time, and each test ends by releasing the
 * manager, clearing the audio source and stopping the server.
 */
package com.talvitro.tingseek.audio

import android.Manifest
import android.os.Looper
import com.talvitro.tingseek.bindPlaybackService
import com.talvitro.tingseek.startServer
import com.talvitro.tingseek.toneMicrophone
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class AudioManagerTest {
    private val server = startServer()
    private val app = RuntimeEnvironment.getApplication()
    private val audio = AudioManager(app)

    @After fun stop() {
        audio.release()
        ShadowAudioRecord.clearSource()
        server.stop()
    }

    @Test fun aRecordingComesBackAsA16kHzWav() {
        toneMicrophone()
        var started = false
        // startRecording returns true only after recording began, and by then the start callback
        // has already run.
        assertTrue(runBlocking { audio.startRecording { started = true } })
        assertTrue(started)
        // At a speedup of 1 the tone arrives in real time, so this sleep yields about one second
        // of samples.
        Thread.sleep(1_000)
        val file = audio.stopRecording()!!
        val pcm = WavPcm.pcmData(file)
        assertNotNull(pcm)
        // 16 kHz × 2 bytes is 32,000 bytes per second, so lastDuration must equal the PCM size
        // divided by that; for example, 33,280 bytes gives 1.04 s.
        assertEquals(pcm!!.size / 32_000.0, audio.lastDuration, 1e-9)
        // The loose range allows for the time taken to start and stop the recording thread.
        assertTrue(audio.lastDuration in 0.8..2.0)
        // With nothing recording, a second stop returns null.
        assertNull(audio.stopRecording())
    }

    @Test fun withoutMicPermissionNothingIsRecorded() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertFalse(runBlocking { audio.startRecording() })
        assertNull(audio.stopRecording())
    }

    @Test fun playUrlToEndReturnsAtTheEndOfTheClipAndOnStopAll() {
        // The host's media: every clip lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        val main = shadowOf(Looper.getMainLooper())
        val url = server.baseUrl + "/wordvoice/hello.mp3"
        // Coroutines on the main dispatcher run only when the paused main looper is idled, which
        // lets the test step the clock.
        val scope = CoroutineScope(Dispatchers.Main)

        var ended = false
        scope.launch { audio.playUrlToEnd(url, manual = true); ended = true }
        main.idle()
        assertEquals("playing", audio.oneShotState)
        // 500 ms into the one-second clip the call has not returned; after another 700 ms, 1,200
        // ms in all, it has returned and the state is back to idle.
        main.idleFor(Duration.ofMillis(500))
        assertFalse(ended)
        main.idleFor(Duration.ofMillis(700))
        assertTrue(ended)
        assertEquals("idle", audio.oneShotState)

        ended = false
        // The second call passes no manual flag, and stopAll resumes the waiting coroutine before
        // the clip ends.
        scope.launch { audio.playUrlToEnd(url); ended = true }
        main.idleFor(Duration.ofMillis(200))
        assertFalse(ended)
        audio.stopAll()
        main.idle()
        assertTrue(ended)
    }

    @Test fun theLoopQueueMovesToTheNextTrackAndWrapsWithRepeatAll() {
        val service = bindPlaybackService()

        val changes = mutableListOf<String>()
        var ended = false
        // Two tracks with repeat mode 2; the expected order day_0, day_1, day_0 shows that the
        // queue wraps after its last track.
        audio.playLoopQueue(
            listOf(
                AudioManager.LoopTrack("day_0", server.baseUrl + "/wordvoice/hello.mp3", "Day 0", "D0 · 原生"),
                AudioManager.LoopTrack("day_1", server.baseUrl + "/wordvoice/there.mp3", "Day 1", "D1 · 原生"),
            ),
            startLessonId = "day_0", repeatMode = 2, onTrackChanged = { changes += it }, onEnded = { ended = true },
        )
        val main = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 20_000
        // Pumps the main looper in 20 ms simulated steps while the player threads run, until day_0
        // has started twice or 20 real seconds have passed.
        while (changes.count { it == "day_0" } < 2 && System.currentTimeMillis() < end) {
            main.idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        assertEquals(listOf("day_0", "day_1", "day_0"), changes.take(3))
        assertFalse(ended)
        assertTrue(audio.loopIsPlaying && audio.loopDurationSec > 0)
        audio.stopAll()
        // stopAll resets the loop duration to zero.
        assertEquals(0.0, audio.loopDurationSec, 0.0)
        // Released here before the service is destroyed; stop then calls release again.
        audio.release()
        service.destroy()
    }
}
