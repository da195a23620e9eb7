/*
 * Drives MainActivity end to end against the replacement server for the practice features: looping
 * playback of unlocked lessons, putting a lesson word into the word book, and the full life of a
 * user-made lesson. Each test launches the app with an account granted 30 days and waits on node
 * text or content descriptions through the await helpers, which also idle the main looper. Where
 * the UI cannot get there, the test changes state through ApiClient or directly on the server
 * (setCustomLessonStatus). Closing API reads then confirm what the screens showed.
 */
package com.talvitro.tingseek

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.talvitro.tingseek.net.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** Jobs from the start: ear training, the word card and word book, user-made lessons. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class PracticeJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val toasts = ToastWatcher()
    /**
     * Each test instance gets its own server and account; registering stores the token that
     * launchApp's session then uses.
     */
    private val server = startServer().also { it.register("13000000001", days = 30) }

    init {
        // Every MediaPlayer clip reports a duration of one second, so word and sentence audio ends
        // quickly.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
    }

    @After fun stop() = server.stop()

    /**
     * Holds when any node carries the description, such as the play button, whose label switches
     * between "暂停" and "播放" as playback starts and stops.
     */
    private fun shows(description: String) = compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()

    private fun toast(text: String) = compose.awaitToast(toasts, text)

    @Test fun earTrainingPlaysTheUnlockedLessons() {
        // The service is bound before launch, so the app's media controller connects to a running
        // service.
        val service = bindPlaybackService()
        launchApp(server).use { app ->
            compose.awaitText("泡耳朵")
            compose.onNodeWithText("泡耳朵").performClick()
            compose.awaitText("很高兴认识你。")
            // The loop mode label appears once the playback screen has loaded the unlocked
            // lessons.
            compose.await { compose.onAllNodes(hasText("列表循环", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            compose.await { shows("暂停") }
            // Switching to this tab keeps playback going, so the pause button must still be
            // showing.
            compose.onNodeWithText("精读").performClick()
            compose.await { shows("暂停") }
            compose.onNodeWithContentDescription("暂停").performClick()
            compose.await { shows("播放") }
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Back leaves the playback screen, which shows as the "精读" tab disappearing.
            compose.await { compose.onAllNodes(hasText("精读")).fetchSemanticsNodes().isEmpty() }
        }
        // Destroyed only after the use block has closed the activity and its controller.
        service.destroy()
    }

    @Test fun aWordFromTheLessonGoesIntoTheWordBook() {
        launchApp(server).use { app ->
            compose.awaitText("开始学习")
            compose.onNodeWithText("开始学习").performClick()
            compose.awaitText("跳过")
            compose.onNodeWithText("跳过").performClick()
            // "name" is a word in the first lesson; tapping it opens its word card.
            compose.awaitText("name")
            compose.onNodeWithText("name").performClick()
            compose.awaitText("n. 名字")
            // the button waits for the word book status
            compose.await { runCatching { compose.onNodeWithText("加入生词本").assertIsEnabled() }.isSuccess }
            compose.onNodeWithText("加入生词本").performClick()
            toast("已加入生词本")
            // Closes the word card before the test leaves the lesson.
            compose.onNodeWithText("✕").performClick()
            // back through the phases the intro may have moved on to, out of the lesson
            app.leaveLesson(compose)
            compose.onNodeWithText("生词本").performClick()
            // The word book now holds exactly the one word that was added.
            compose.awaitText("共 1 词")
            compose.onNodeWithText("n. 名字").assertExists()
        }
    }

    @Test fun userMadeLessonsAreReviewedPublishedFavoritedAndDeleted() {
        launchApp(server).use {
            compose.awaitText("全部课程")
            compose.onNodeWithText("创作").performClick()
            compose.awaitText("我的创作")
            compose.onNodeWithText("制作课程").performClick()
            // A fresh account has its single creation of the day still unused.
            compose.awaitText("今日剩余 1/1 次")
            compose.onNodeWithText("英文标题").performTextInput("Morning Talk")
            // the validator refuses the form, so the lesson is made through the API
            compose.awaitText("含不支持的符号")
            // Makes the lesson under request id "job" with public visibility, keeping its id for
            // the status change later on.
            val id = runBlocking { ApiClient.createCustomLesson("job", "Morning Talk", "Good morning to you.\nLet us go together.", "public").id }
            // Leaving the create screen reloads the list, which now shows the new lesson waiting
            // to be submitted.
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            compose.awaitText("待提交审核")
            compose.onNodeWithText("Morning Talk").performClick()
            // The detail view shows a translation of the second line, so the server has processed
            // the text.
            compose.awaitText("我们一起去吧。")
            compose.onNodeWithText("提交审核").performScrollTo().performClick()
            toast("已提交审核")
            // the list polls the lesson on through moderation and audio
            compose.await { runCatching { compose.onNodeWithText("Morning Talk").assertExists() }.isSuccess && compose.onAllNodes(hasText("正在制作", substring = true)).fetchSemanticsNodes().isEmpty() && compose.onAllNodes(hasText("审核", substring = true)).fetchSemanticsNodes().isEmpty() }

            compose.onNodeWithText("精选").performClick()
            compose.awaitText("Morning Talk")
            // Swiping left reveals the row's actions, among them the favorite button.
            compose.onNodeWithText("Morning Talk").performTouchInput { swipeLeft() }
            compose.onNodeWithText("收藏").performClick()
            toast("已加入收藏")
            compose.onNodeWithText("我的收藏").performClick()
            compose.awaitText("♥ 1")

            // taken down afterwards; leaving the create screen reloads the list
            server.setCustomLessonStatus(id, "rejected", "内容不完整")
            compose.onNodeWithText("创作").performClick()
            compose.onNodeWithText("制作课程").performClick()
            // The createCustomLesson call above used the day's only creation.
            compose.awaitText("今日制作次数已用完")
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            compose.awaitText("内容不完整")
            compose.onNodeWithText("Morning Talk").performTouchInput { swipeLeft() }
            // The first "删除" is the swipe action outside any dialog; the second is the confirm
            // button inside the dialog that this opens.
            compose.onNode(hasText("删除") and !hasAnyAncestor(isDialog())).performClick()
            compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
            toast("课程已删除")
            // Both server lists are empty, so deleting the lesson also removed the favorite.
            assertTrue(runBlocking { ApiClient.customLessons("mine").items }.isEmpty())
            assertEquals(0, runBlocking { ApiClient.customLessons("favorites").items }.size)
        }
    }
}
