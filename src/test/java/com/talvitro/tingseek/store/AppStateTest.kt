/*
 * Tests AppState's startup routing and its custom lesson, favorite and progress operations against
 * the replacement server. AppState works asynchronously and reports through fields and callbacks,
 * so each step starts an operation, then runs awaitMain until a field changes or the callback has
 * set ok. boot forces the route back to Loading before bootstrap, so the wait sees the new result
 * and not the previous one. ApiClient.onUnauthorized is wired to handleUnauthorizedSession, so any
 * 401 logs the state out, and it is unset after each test.
 */
package com.talvitro.tingseek.store

import com.talvitro.tingseek.awaitMain
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.register
import com.talvitro.tingseek.startServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    private val server = startServer()
    private val app = AppState().also { a -> ApiClient.onUnauthorized = { a.handleUnauthorizedSession() } }

    @After fun stop() {
        ApiClient.onUnauthorized = null
        server.stop()
    }

    private fun boot(): AppState.Route {
        // Without this reset, awaitMain would return at once on the route left by an earlier boot.
        app.route = AppState.Route.Loading
        app.bootstrap(0)
        awaitMain { app.route != AppState.Route.Loading }
        return app.route
    }

    @Test fun bootstrapRoutesByTokenAndMembership() {
        // With no token stored, startup goes to Auth and shows no notice.
        assertEquals(AppState.Route.Auth, boot())
        assertNull(app.authNotice)

        server.register("13800000001")
        // A registered account with no granted days routes to Help and is marked expired.
        assertEquals(AppState.Route.Help, boot())
        assertTrue(app.accountExpired)

        server.grantDays("13800000001", 30)
        assertEquals(AppState.Route.Home, boot())
        assertFalse(app.accountExpired)
        // With membership, the first lesson is next, and it is the only one unlocked.
        assertEquals("day_0", app.nextLesson?.id)
        assertTrue(app.isUnlocked(app.lessons[0]))
        assertFalse(app.isUnlocked(app.lessons[1]))

        ApiClient.token = "stale"
        // The server rejects a stale token, and startup clears it.
        assertEquals(AppState.Route.Auth, boot())
        assertNull(ApiClient.token)

        ApiClient.token = "any"
        // Nothing is expected to listen on port 1, so the request fails as a network error, which
        // keeps the route on Auth with the network notice.
        ApiClient.baseUrl = "http://localhost:1"
        assertEquals(AppState.Route.Auth, boot())
        assertEquals("网络异常，请检查网络后重试", app.authNotice)
    }

    @Test fun a401OnHomeLogsOutWithANotice() {
        server.register("13800000002", days = 30)
        assertEquals(AppState.Route.Home, boot())
        ApiClient.token = "revoked"
        // The 401 from this load goes through onUnauthorized, which routes to Auth, sets the
        // notice and clears the lessons.
        app.loadCustomLessons(force = true)
        awaitMain { app.route == AppState.Route.Auth }
        assertEquals("登录状态已失效，请重新登录", app.authNotice)
        assertTrue(app.lessons.isEmpty())
    }

    @Test fun customLessonListsMergeFavoritesAndDeletes() {
        server.register("13800000003", days = 30)
        boot()
        val id = runBlocking {
            ApiClient.createCustomLesson("req-1", "Morning Talk", "Good morning to you.\nLet us go together.", "public").id
        }
        // each poll moves the lesson one step; "review" waits for publish
        app.loadCustomLessons(force = true)
        // Waits for the first poll to move the lesson to "review".
        awaitMain { !app.customLoading && app.customLessons.firstOrNull()?.status == "review" }
        runBlocking { ApiClient.publishCustomLesson(id) }
        // Two more polls after publishing move the lesson on to "ready".
        repeat(2) {
            app.loadCustomLessons(force = true)
            awaitMain { !app.customLoading }
        }
        assertEquals("ready", app.customLessons.single().status)
        assertFalse(app.hasPendingCustomLesson)

        app.loadPlaza(force = true)
        awaitMain { app.plazaLessons.isNotEmpty() }
        var ok: Boolean? = null
        app.toggleFavorite(app.plazaLessons[0]) { ok = it }
        awaitMain { ok != null }
        assertEquals(true, ok)
        // The same lesson appears in the plaza and in the user's own list, so one toggle updates
        // both entries.
        assertEquals(1, app.plazaLessons[0].favorited)
        assertEquals(1, app.customLessons[0].favoriteCount)
        assertEquals(listOf(id), app.favoriteLessons.map { it.id })

        ok = null
        // A second toggle undoes the favorite in every list.
        app.toggleFavorite(app.plazaLessons[0]) { ok = it }
        awaitMain { ok != null }
        assertTrue(app.favoriteLessons.isEmpty())
        assertEquals(0, app.plazaLessons[0].favoriteCount)

        ok = null
        app.deleteCustomLesson(id) { ok = it }
        awaitMain { ok != null }
        // Deleting the lesson removes it from both the user's own list and the plaza.
        assertTrue(app.customLessons.isEmpty() && app.plazaLessons.isEmpty())
    }

    @Test fun aFavoriteToggledBeforeTheFavoritesPageStillLoadsTheEarlierOnes() {
        // one lesson a day each: the earlier favorite is another author's
        val (earlier, later) = listOf("13800000006", "13800000005").map { user ->
            server.register(user, days = 30)
            // Each user makes one lesson, which is set to ready directly so that both show in the
            // plaza.
            runBlocking { ApiClient.createCustomLesson(user, "Talk $user", "Good morning to you.\nLet us go together.", "public").id }
                .also { id -> server.setCustomLessonStatus(id, "ready") }
        }
        boot()
        // This favorite is set through the API, so AppState does not know about it.
        runBlocking { ApiClient.favoriteCustomLesson(earlier, true) }
        app.loadPlaza(force = true)
        awaitMain { app.plazaLessons.size == 2 }
        var ok: Boolean? = null
        app.toggleFavorite(app.plazaLessons.first { it.id == later }) { ok = it }
        awaitMain { ok != null }
        // Both favorites must come back, so loading the page has to fetch from the server and not
        // keep only the lesson toggled in this session.
        app.loadFavorites()
        awaitMain { !app.favoritesLoading && app.favoriteLessons.size == 2 }
        assertEquals(setOf(earlier, later), app.favoriteLessons.map { it.id }.toSet())
    }

    @Test fun markCompleteMovesProgressToTheNextDay() {
        server.register("13800000004", days = 30)
        boot()
        var ok: Boolean? = null
        app.markComplete("day_0", 90) { ok = it }
        awaitMain { ok != null }
        assertEquals(true, ok)
        val p = app.progress!!
        // Completing day_0 moves nextDay to 1 and makes day_1 the next lesson.
        assertEquals(1, p.nextDay)
        assertEquals(listOf("day_0"), p.completedLessons)
        assertEquals(2, app.totalMins)
        assertEquals("day_1", app.nextLesson?.id)
    }
}
