/*
 * Drives the challenge screen: the cloze sentence card in Compose, then the full-take recording
 * and assessAll flow against a local test server with a simulated tone microphone. The second test
 * calls toggleRec and assessAll directly, with plain mutableStateOf holders standing in for screen
 * state. It reads outcomes from Toaster's current message, the dialog state, the model's
 * learnedFile and AppState. After each test the microphone source is cleared and the server
 * stopped.
 */
package com.talvitro.tingseek.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talvitro.tingseek.HostActivityRule
import com.talvitro.tingseek.awaitMain
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.net.Sentence
import com.talvitro.tingseek.register
import com.talvitro.tingseek.startServer
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.store.AssessCacheStore
import com.talvitro.tingseek.store.DataConsent
import com.talvitro.tingseek.toneMicrophone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class ChallengeTest {
    /**
     * With order 0, this rule wraps the compose rule at order 1, so its setup runs first and its
     * teardown runs last.
     */
    @get:Rule(order = 0) val host = HostActivityRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Each test instance starts its own server at construction, and stop() shuts it down.
     */
    private val server = startServer()
    private val app = AppState()

    @After fun stop() {
        ShadowAudioRecord.clearSource()
        server.stop()
    }

    @Test fun theClozeBlanksLongWordsByPositionAndATapRevealsOne() {
        val sentence = Sentence("I am looking forward to the concert.", "我很期待那场音乐会。", null)
        val ratio = mutableStateOf(0.7)
        val revealed = mutableStateMapOf<String, Boolean>()
        compose.setContent { ChallengeSentenceCard(sentence, 0, ratio.value, revealed) }
        fun shown(word: String) = compose.onAllNodesWithText(word).fetchSemanticsNodes().isNotEmpty()
        // At ratio 0.7, "looking" is the only checked word that is hidden. Lowering the ratio to
        // 0.4 also hides "forward" and "the", while "am" and "concert." stay visible.
        assertEquals(listOf(true, false, true, true, true), listOf("am", "looking", "forward", "the", "concert.").map(::shown))
        ratio.value = 0.4
        compose.waitForIdle()
        assertEquals(listOf(true, false, false, false, true), listOf("am", "looking", "forward", "the", "concert.").map(::shown))
        // The first clickable node is the blank for "looking", which is word 2 (I=0, am=1,
        // looking=2) of card 0. So the reveal is stored under "0-2".
        compose.onAllNodes(hasClickAction())[0].performClick()
        assertEquals(true, revealed["0-2"])
        assertTrue(shown("looking"))
        // At ratio 0.0 the card shows the Chinese line and none of the English words.
        ratio.value = 0.0
        compose.waitForIdle()
        assertTrue(shown("我很期待那场音乐会。") && !shown("concert."))
    }

    @Test fun theFullTakeNeedsTenSecondsAndAssessAllKeepsItsGuardsAndOrder() {
        server.register("13400000001", days = 30)
        app.bootstrap(0)
        awaitMain { app.route == AppState.Route.Home }
        // speedup = 10 pairs with record() sleeping seconds × 100 ms. For example, 16.0 sleeps
        // 1,600 ms and yields a 16 s take.
        toneMicrophone(speedup = 10)
        val m = LessonModel(runBlocking { ApiClient.lesson("day_0") }, app.me!!.id, RuntimeEnvironment.getApplication())
        val scope = CoroutineScope(Dispatchers.Main)
        val recording = mutableStateOf(false)
        val assessing = mutableStateOf(false)
        val deadline = mutableStateOf(0L)
        val recJob = mutableStateOf<Job?>(null)
        val dialog = mutableStateOf<AssessDialogState?>(null)
        fun record(seconds: Double) {
            toggleRec(scope, recording, m, deadline, recJob)
            // This waits until recording is actually on, so the sleep is measured from the real
            // start and not from the toggle call.
            awaitMain { recording.value }
            Thread.sleep((seconds * 100).toLong())
            toggleRec(scope, recording, m, deadline, recJob)
        }
        fun assessAll() = assessAll(m, app, recording, assessing, scope, dialog)

        // Before any full take, assessAll only toasts. A 5 s take is rejected for being under 10 s
        // and leaves learnedFile null, while a 16 s take is kept.
        assessAll()
        assertEquals("请先录制整段录音", Toaster.current?.msg)
        record(5.0)
        assertEquals("时长不能低于10秒，请重录。", Toaster.current?.msg)
        assertNull(m.learnedFile)
        record(16.0)
        assertEquals("整段已录制", Toaster.current?.msg)
        assertNotNull(m.learnedFile)

        // This is the first guard: while a recording is running, assessAll toasts and does nothing
        // else.
        recording.value = true
        assessAll()
        assertEquals("请先停止当前录音", Toaster.current?.msg)
        recording.value = false
        // This is the second guard: while assessing, it returns silently, which the "-" marker
        // left in Toaster proves.
        assessing.value = true
        Toaster.show("-")
        assessAll()
        assertEquals("-", Toaster.current?.msg)
        assessing.value = false

        // voice consent first, then the assessment; a new overall result is a new best score
        app.consent.attach(com.talvitro.tingseek.store.PrefsConsentStore(RuntimeEnvironment.getApplication()))
        // With a consent store attached, the first call only presents VOICE consent, and the
        // assessment starts once it is accepted.
        assessAll()
        assertEquals(DataConsent.Kind.VOICE, app.consent.presenting)
        app.consent.accept(DataConsent.Kind.VOICE)
        awaitMain { dialog.value != null && !assessing.value }
        val first = dialog.value!!
        assertTrue(first.isOverall)
        // The first result is fresh, becomes the high score for day_0, and leaves assessRemaining
        // at 19.
        assertEquals(false, first.r.cached)
        assertEquals(first.r.overall, app.highScores["day_0"])
        assertEquals(19, app.assessRemaining)

        dialog.value = null
        // The same take assessed again comes back marked cached.
        assessAll()
        awaitMain { dialog.value != null && !assessing.value }
        assertEquals(true, dialog.value!!.r.cached)

        dialog.value = null
        // Even with the local cache wiped and high scores cleared, the result still comes back
        // cached. It restores the same high score and leaves assessRemaining at 19, so this call
        // is not charged.
        AssessCacheStore.deleteAllForUser(m.userId)
        app.highScores = emptyMap()
        assessAll()
        awaitMain { dialog.value != null && !assessing.value }
        assertEquals(true, dialog.value!!.r.cached)
        assertEquals(first.r.overall, app.highScores["day_0"])
        assertEquals(19, app.assessRemaining)
        m.stopPlayback()
    }
}
