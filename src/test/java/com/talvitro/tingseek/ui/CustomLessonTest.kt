/*
 * Covers the custom-lesson screens against the test server. It checks that the creation list
 * routes taps by lesson status and deletes lessons, and it checks the create form's expiry, daily
 * quota and validation states. It also covers review publishing and favorite toggling on the
 * plaza. Each test signs in a fresh identifier, creates lessons straight through ApiClient and
 * moves their status with server hooks. The UI reads lessons through AppState, so after a
 * server-side change the list is reloaded with force = true.
 */
package com.talvitro.tingseek.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.talvitro.tingseek.HostActivityRule
import com.talvitro.tingseek.await
import com.talvitro.tingseek.awaitMain
import com.talvitro.tingseek.awaitText
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.register
import com.talvitro.tingseek.startServer
import com.talvitro.tingseek.store.AppState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomLessonTest {
    @get:Rule(order = 0) val host = HostActivityRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = startServer()
    private val app = AppState()

    @After fun stop() = server.stop()

    /**
     * days defaults to 30. The form test passes 0 to get an expired account.
     */
    private fun signIn(identifier: String, days: Int? = 30) {
        server.register(identifier, days)
        app.bootstrap(0)
        // This waits only for the route to leave Loading, not for a particular route.
        awaitMain { app.route != AppState.Route.Loading }
    }

    private fun create(visibility: String = "public") = runBlocking {
        // The body has two lines, one sentence each. The new lesson's id is returned for the
        // status hooks.
        ApiClient.createCustomLesson("req", "Morning Talk", "Good morning to you.\nLet us go together.", visibility).id
    }

    private fun waitFor(text: String) = compose.awaitText(text)

    private fun review(id: String) = runBlocking { ApiClient.customLessonReview(id) }

    @Test fun creationListRoutesByStatusAndDeletesALessonNotReady() {
        signIn("13600000001")
        val id = create()
        val opened = mutableListOf<String>()
        compose.setContent {
            CreationScreen(app, onLesson = { opened += "lesson:$it" }, onCreate = { opened += "create" }, onReview = { opened += "review:$it" })
        }
        // A freshly created lesson shows as pending submission. Tapping it calls onReview, and the
        // create button calls onCreate.
        waitFor("待提交审核")
        compose.onNodeWithText("Morning Talk").performClick()
        compose.onNodeWithText("制作课程").performClick()

        // Once the lesson is ready, the same tap opens it instead.
        server.setCustomLessonStatus(id, "ready")
        app.loadCustomLessons(force = true)
        compose.await { app.customLessons.firstOrNull()?.status == "ready" }
        compose.onNodeWithText("Morning Talk").performClick()
        // The recorded order shows status-based routing: review, then create, then lesson.
        assertEquals(listOf("review:$id", "create", "lesson:$id"), opened)

        // A rejected lesson shows the rejection reason in the list.
        server.setCustomLessonStatus(id, "rejected", "内容不完整")
        app.loadCustomLessons(force = true)
        waitFor("内容不完整")
        compose.onNodeWithText("Morning Talk").performTouchInput { swipeLeft() }
        // After the swipe, two nodes carry 删除, one in the row and one in the confirm dialog, so
        // they are told apart by whether a dialog is an ancestor.
        compose.onNode(hasText("删除") and !hasAnyAncestor(isDialog())).performClick()
        compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        waitFor("还没有自制课程")
        // Both the screen's empty-state text and the server's "mine" list confirm the delete.
        assertTrue(runBlocking { ApiClient.customLessons("mine").items }.isEmpty())
    }

    @Test fun createFormHandlesExpiryQuotaAndValidation() {
        // With days = 0, opening the form sends the app to the Help route and sets accountExpired.
        signIn("13600000002", days = 0)
        val attempt = mutableStateOf(0)
        compose.setContent { key(attempt.value) { CustomLessonCreateScreen(app, onDone = {}) } }
        compose.await { app.route == AppState.Route.Help }
        assertTrue(app.accountExpired)

        // After renewing, bumping attempt changes the key, so the form is rebuilt from scratch and
        // reloads its state. It then shows a daily quota of 1/1 remaining.
        server.grantDays("13600000002", 30)
        attempt.value++
        waitFor("今日剩余 1/1 次")
        compose.onNodeWithText("英文标题").performTextInput("Morning Talk")
        compose.onNodeWithText("英文正文（每句一行）").performTextInput("Good morning to you.")
        // The validator's message shows, and it keeps the submit button off.
        waitFor("含不支持的符号")
        compose.onNodeWithText("提交制作").assertIsNotEnabled()

        // Creating through the API uses up the single daily slot, and the rebuilt form then
        // reports it spent, with submit still disabled.
        create()
        attempt.value++
        waitFor("今日制作次数已用完")
        compose.onNodeWithText("提交制作").assertIsNotEnabled()
    }

    @Test fun reviewShowsTheGeneratedContentAndPublishes() {
        signIn("13600000003")
        val id = create()
        var done = 0
        // Given an id, the form opens that lesson's generated content for review, and onDone
        // counts completions.
        compose.setContent { CustomLessonCreateScreen(app, id, onDone = { done++ }) }
        waitFor("待提交审核")
        compose.onNodeWithText("Let us go together.").assertExists()
        compose.onNodeWithText("我们一起去吧。").assertExists()
        // The submit button may sit below the visible area, so it is scrolled into view before the
        // click.
        compose.onNodeWithText("提交审核").performScrollTo().performClick()
        compose.await { done == 1 }
        // published as pending, which this poll moves one step on
        assertEquals("generating_audio", review(id).status)
    }

    @Test fun plazaFavoriteToggleMergesIntoTheLists() {
        signIn("13600000004")
        val id = create()
        server.setCustomLessonStatus(id, "ready")
        // The plaza only lists the lesson because it was marked ready first.
        compose.setContent { PlazaScreen(app) {} }
        waitFor("Morning Talk")
        // The swipe reveals the favorite action for that row.
        compose.onNodeWithText("Morning Talk").performTouchInput { swipeLeft() }
        compose.onNodeWithText("收藏").performClick()
        compose.await { Toaster.current?.msg == "已加入收藏" }
        // The toggle updates both lists in AppState: the favorites now hold the id, and the plaza
        // copy's favoriteCount rises to 1.
        assertEquals(listOf(id), app.favoriteLessons.map { it.id })
        assertEquals(1, app.plazaLessons.single().favoriteCount)

        // Unfavoriting from the favorites tab empties it and brings the plaza count back to 0.
        compose.onNodeWithText("我的收藏").performClick()
        compose.onNodeWithText("Morning Talk").performTouchInput { swipeLeft() }
        compose.onNodeWithText("取消收藏").performClick()
        compose.await { Toaster.current?.msg == "已取消收藏" }
        waitFor("还没有收藏的课程")
        assertEquals(0, app.plazaLessons.single().favoriteCount)
    }
}
