/*
 * Checks the ear-training model against the test server. It covers which lessons are queued as
 * unlocked, detail prefetching, sentence start times per audio mode, the loop-mode cycle, wrapping
 * to the next lesson, and containment of a failed lesson load. A new model is built after
 * markComplete to see the widened unlocked list.
 */
package com.talvitro.tingseek.ui

import com.talvitro.tingseek.awaitMain
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.register
import com.talvitro.tingseek.startServer
import com.talvitro.tingseek.store.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EarTrainingModelTest {
    private val server = startServer()
    /**
     * One main-thread scope is shared by the tests and is not cancelled here.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    @After fun stop() = server.stop()

    @Test fun theQueueHoldsUnlockedLessonsWithTheirSentenceTimes() {
        server.register("13700000001", days = 30)
        val app = AppState().apply { bootstrap(0) }
        awaitMain { app.route == AppState.Route.Home }
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals(listOf("day_0"), EarTrainingModel(app, ctx).unlocked.map { it.id })

        var done = false
        // Completing day_0 adds day_1 to the unlocked list once the callback fires.
        app.markComplete("day_0", 60) { done = true }
        awaitMain { done }
        val m = EarTrainingModel(app, ctx)
        assertEquals(listOf("day_0", "day_1"), m.unlocked.map { it.id })

        m.prefetchAllIfNeeded(scope)
        awaitMain { !m.loadingDetails }
        assertEquals(setOf("day_0", "day_1"), m.details.keys)
        val d = m.currentDetail!!
        // Sentence 0 starts at 0.0, and sentence 2 starts at the end time of sentence 1 from the
        // current mode's list.
        assertEquals(0.0, m.sentenceStart(0), 0.0)
        assertEquals(d.nativeSentenceEndTimes!![1], m.sentenceStart(2), 1e-9)
        m.switchMode(EarTrainingModel.AudioMode.Breakdown, scope)
        assertEquals(d.breakdownSentenceEndTimes!![1], m.sentenceStart(2), 1e-9)
        // After switching to Breakdown, the start comes from the breakdown list and differs from
        // the native value by more than 1e-3.
        assertNotEquals(d.nativeSentenceEndTimes!![1], m.sentenceStart(2), 1e-3)

        // Three cycles from the initial mode give SingleLoop, then Sequence, then ListLoop.
        val modes = (1..3).map { m.cycleLoopMode(); m.loopMode }
        assertEquals(listOf(EarTrainingModel.LoopMode.SingleLoop, EarTrainingModel.LoopMode.Sequence, EarTrainingModel.LoopMode.ListLoop), modes)
        // With wrap = true, next from the last unlocked lesson, day_1, returns to day_0.
        m.next(scope, wrap = true)
        assertEquals("day_1", m.currentLessonId)
        m.next(scope, wrap = true)
        assertEquals("day_0", m.currentLessonId)
        m.audio.release()
    }

    @Test fun aFailedLessonLoadLeavesThePlayerWaitingForARetry() {
        server.register("13700000002", days = 30)
        val app = AppState().apply { bootstrap(0) }
        awaitMain { app.route == AppState.Route.Home }
        val m = EarTrainingModel(app, RuntimeEnvironment.getApplication())
        // This points ApiClient at port 1 on localhost so that the lesson request fails.
        ApiClient.baseUrl = "http://localhost:1"
        // A parent Job lets the test wait for the launched work to finish, meaning it has no
        // children left, and then check that the parent is still active.
        val job = Job()
        m.playCurrent(CoroutineScope(Dispatchers.Main + job))
        awaitMain { job.children.none() }
        // the failure stays inside playCurrent: it does not escape to the screen's scope
        assertTrue(job.isActive)
        assertNull(m.currentDetail)
        m.audio.release()
    }
}
