/*
 * Tests LessonModel against the test server, with a tone microphone delivering audio ten times
 * faster. It checks that phase changes end a take, that short takes are dropped and that saved
 * recordings survive a reopened model. It also covers word-card dictionary lookup and the order in
 * which sentence assessment takes results: local cache, then the server's stored result, then a
 * new charged one. Error toasts are covered too. model() loads lesson detail and builds a model
 * for the signed-in user, and take() records through that model's audio.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.mutableStateOf
import com.talvitro.tingseek.awaitMain
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.net.WordEntry
import com.talvitro.tingseek.register
import com.talvitro.tingseek.startServer
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.store.AssessCacheStore
import com.talvitro.tingseek.store.RecKind
import com.talvitro.tingseek.audio.WavPcm
import com.talvitro.tingseek.toneMicrophone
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
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class LessonModelTest {
    private val server = startServer()
    private val app = AppState()

    @After fun stop() {
        ShadowAudioRecord.clearSource()
        server.stop()
    }

    private fun model(id: String = "day_0"): LessonModel {
        val detail = runBlocking { ApiClient.lesson(id) }
        // The fallback is "anon" before sign-in. Reopening with the same user id is what lets a
        // second model find earlier files.
        return LessonModel(detail, app.me?.id ?: "anon", RuntimeEnvironment.getApplication())
    }

    private fun signIn(identifier: String, days: Int? = 30) {
        server.register(identifier, days)
        app.bootstrap(0)
        awaitMain { app.route != AppState.Route.Loading }
    }

    /** Records [seconds] of tone (delivered ten times faster) and stops. */
    private fun take(m: LessonModel, seconds: Double) = run {
        // startRecording must report success, otherwise the sleep would time nothing.
        assertTrue(runBlocking { m.audio.startRecording() })
        Thread.sleep((seconds * 100).toLong())
        // The helper's value is the file from stopRecording, which may be null.
        m.audio.stopRecording()
    }

    @Test fun phaseChangesStopATakeAndShortTakesAreDropped() {
        signIn("13500000001")
        toneMicrophone(speedup = 10)
        val m = model()
        // Changing the phase ends the mumble take, so the later stopRecording has nothing to
        // return.
        assertTrue(runBlocking { m.startMumbleRecording() })
        m.selectPhase(2)
        assertEquals(2, m.phase)
        // the take was closed with the page
        assertNull(m.audio.stopRecording())
        // Phase 9 is ignored, and the phase stays 2.
        m.selectPhase(9)
        assertEquals(2, m.phase)

        // A 0.5 s take, slept as 50 ms, is rejected with TooShort, and its file is deleted.
        val short = take(m, 0.5)!!
        assertEquals(LessonModel.SaveResult.TooShort, m.persist(short, RecKind.Sentence(1)))
        assertFalse(short.exists())

        // A 2 s sentence take and a 16 s full take are both saved and registered on the model.
        val saved = m.persist(take(m, 2.0), RecKind.Sentence(1)) as LessonModel.SaveResult.Saved
        m.setRecording(saved.f, 1)
        m.learnedFile = (m.persist(take(m, 16.0), RecKind.Full) as LessonModel.SaveResult.Saved).f
        // The reopened model finds the sentence-1 take and the full take on disk. The baseline was
        // never recorded, so it is null.
        val reopened = model()
        assertEquals(setOf(1), reopened.recordings.keys)
        assertEquals(saved.f, reopened.recordings[1])
        assertNotNull(reopened.learnedFile)
        assertNull(reopened.baselineFile)
        m.stopPlayback()
    }

    @Test fun aTappedWordFindsItsDictionaryEntry() {
        signIn("13500000002")
        val m = model("day_1")
        val card = mutableStateOf<Triple<String, String, WordEntry?>?>(null)
        // "Weekend?" is matched as "weekend" once case and the trailing mark are dropped.
        openWordCard(m, card, "Weekend?", "What are you doing this weekend?")
        assertEquals("weekend", card.value!!.first)
        assertEquals("n. 周末", card.value!!.third?.meaning)
        // A word can resolve to the phrase it belongs to: "forward" here gives "look forward to".
        openWordCard(m, card, "forward", "I am looking forward to the concert.")
        assertEquals("look forward to", card.value!!.first)
        // Without a dictionary entry, the card keeps the tapped word and sentence as given, with a
        // null entry.
        openWordCard(m, card, "Let", "Let us go together.")
        assertEquals(Triple("Let", "Let us go together.", null), card.value)
    }

    @Test fun sentenceAssessmentTakesTheCacheThenTheStoredResultThenANewOne() {
        signIn("13500000003")
        toneMicrophone(speedup = 10)
        val m = model()
        val pcm = WavPcm.base64Pcm(take(m, 2.0)!!)!!
        val dialog = mutableStateOf<AssessDialogState?>(null)
        // busy starts true so the test can see runAssessment clear it.
        val busy = mutableStateOf(true)
        fun assess() = runBlocking { runAssessment(pcm, m, 0, app, m.detail.sentences[0], dialog, busy) }

        // The first run is fresh and charged, leaving 19. It scores one word per space-separated
        // token of the sentence.
        assess()
        val fresh = dialog.value!!.r
        assertFalse(busy.value)
        assertEquals(false, fresh.cached)
        assertEquals(19, app.assessRemaining)
        assertEquals(m.detail.sentences[0].en.split(" ").size, fresh.words.size)

        // The same PCM is served from the local cache with the same overall score.
        assess()
        assertEquals(true, dialog.value!!.r.cached)
        assertEquals(fresh.overall, dialog.value!!.r.overall)

        // Without the local copy the server's stored result comes back, and nothing is charged.
        AssessCacheStore.deleteAllForUser(m.userId)
        assess()
        assertEquals(true, dialog.value!!.r.cached)
        assertEquals(19, app.assessRemaining)
        // The server's stored result is written back locally under the SHA-256 of the base64
        // string.
        assertNotNull(AssessCacheStore.load(m.userId, m.detail.id, 0, WavPcm.sha256Hex(pcm)))
    }

    @Test fun assessmentErrorsBecomeReadableTexts() {
        signIn("13500000004")
        toneMicrophone(speedup = 10)
        val m = model()
        val pcm = WavPcm.base64Pcm(take(m, 2.0)!!)!!
        val dialog = mutableStateOf<AssessDialogState?>(null)
        // When the account is expired, only a toast is shown and no dialog opens.
        server.grantDays("13500000004", 0)
        runBlocking { runAssessment(pcm, m, 0, app, m.detail.sentences[0], dialog, mutableStateOf(true)) }
        assertEquals("账户有效期已用完，请续费后继续使用", Toaster.current?.msg)
        assertNull(dialog.value)

        server.grantDays("13500000004", 30)
        // Twenty new takes on sentence 1 are assessed, each with fresh audio so the cache never
        // answers.
        repeat(20) {
            val other = WavPcm.base64Pcm(take(m, 1.0)!!)!!
            runBlocking { runAssessment(other, m, 1, app, m.detail.sentences[1], dialog, mutableStateOf(true)) }
        }
        // Sentence 2 is a different cache key, so this call reaches the server and gets the
        // used-up message.
        runBlocking { runAssessment(pcm, m, 2, app, m.detail.sentences[2], dialog, mutableStateOf(true)) }
        assertEquals("🎧 今日测评次数已用完\n明早 0 点重置", Toaster.current?.msg)
    }
}
