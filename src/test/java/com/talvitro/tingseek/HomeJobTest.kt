/*
 * UI tests of Home, its tabs, the My page and Help, run against a local server where each test
 * instance registers an account with 30 days. They navigate by visible text and content
 * descriptions, check copied text through the system clipboard, and compare rendered pixels for
 * the quote's Chinese line.
 */
package com.talvitro.tingseek

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.talvitro.tingseek.net.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs from the start: Home and its tabs, the My page and Help. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class HomeJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The field initialiser runs once per test, so each test starts with a new server and account.
     */
    private val server = startServer().also { it.register("13200000001", days = 30) }

    @After fun stop() = server.stop()

    /**
     * Returns the text of the clipboard's first item, or null when there is no clip.
     */
    private fun clipboard() = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()

    @Test fun homeShowsTheLessonsAndTheFourTabsSwitch() {
        launchApp(server).use { app ->
            compose.awaitText("全部课程")
            // With this account one lesson is unlocked and two show as locked, and the quote's
            // translation stays hidden until pressed.
            compose.onNodeWithText("已解锁 1 课").assertExists()
            compose.onNodeWithText("Weekend Plans").assertExists()
            compose.onAllNodesWithText("未解锁").assertCountEquals(2)
            compose.onNodeWithText("熟能生巧。").assertDoesNotExist()

            compose.onNodeWithText("精选").performClick()
            compose.awaitText("广场上还没有公开课程")
            compose.onNodeWithText("生词本").performClick()
            compose.awaitText("还没有加入生词")
            // back from the word book returns to the first tab
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.awaitText("全部课程")
            compose.onNodeWithText("创作").performClick()
            compose.awaitText("我的创作")
            compose.onNodeWithText("推荐").performClick()
            compose.awaitText("全部课程")
        }
    }

    /**
     * Native graphics, so the pixel sums reflect real drawing.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun holdingTheQuoteShowsTheChineseLineDimAndReleasingWipesItBright() {
        launchApp(server).use { app ->
            compose.awaitText("Practice makes perfect.")
            // Only a press is sent, with no release, so the quote stays held.
            compose.onNode(hasText("Practice makes perfect.", substring = true)).performTouchInput { down(center) }
            compose.awaitText("熟能生巧。")
            val cn = compose.onNodeWithText("熟能生巧。").fetchSemanticsNode().boundsInWindow
            // how much darker than the lightest pixel the Chinese line's pixels are, summed
            fun ink(): Long {
                var sum = 0L
                app.onActivity { a ->
                    val view = a.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    // Luminance is R+G+B over the line's window bounds, compared with the
                    // brightest pixel in that area, read from a fresh render at the moment of the
                    // call.
                    val lum = (cn.top.toInt() until cn.bottom.toInt()).flatMap { y ->
                        (cn.left.toInt() until cn.right.toInt()).map { x -> bitmap.getPixel(x, y).let { Color.red(it) + Color.green(it) + Color.blue(it) } }
                    }
                    sum = lum.sumOf { (lum.max() - it).toLong() }
                }
                return sum
            }
            val held = ink()
            // Auto-advance is turned off so exactly 900 ms of the clock pass after the release
            // before the second reading.
            compose.mainClock.autoAdvance = false
            compose.onNodeWithText("熟能生巧。").performTouchInput { up() }
            compose.mainClock.advanceTimeBy(900)
            val wiped = ink()
            // After release the line must carry more than twice the ink it had while held.
            assertTrue("held $held, wiped $wiped", wiped > held * 2)
        }
    }

    @Test fun myPageClearsTheCacheAndLogsOutAndHelpCopiesTheIds() {
        launchApp(server).use {
            compose.awaitText("有效期剩 30 天")
            compose.onNodeWithText("有效期剩 30 天").performClick()
            compose.awaitText("会员服务")
            compose.onNodeWithText("复制微信号").performClick()
            assertEquals("tingseek_help", clipboard())
            // The user id from the API is both the text tapped and the expected clipboard content.
            compose.onNodeWithText(ApiClient.run { runBlocking { me().id } }).performClick()
            assertEquals(runBlocking { ApiClient.me().id }, clipboard())
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }

            compose.onNodeWithContentDescription("我的").performClick()
            compose.awaitText("一键清空音频缓存")
            compose.onNodeWithText("一键清空音频缓存").performClick()
            // Clearing the cache goes through a confirmation button.
            compose.onNodeWithText("清除").performClick()
            compose.awaitText("音频缓存已清空")

            compose.onNodeWithText("退出账号").performClick()
            compose.onNodeWithText("确认退出").performClick()
            compose.awaitText("手机号 / 邮箱")
            assertNull(ApiClient.token)
        }
    }

    @Test fun deletingTheAccountNeedsTheWordDelete() {
        launchApp(server).use {
            compose.awaitText("有效期剩 30 天")
            compose.onNodeWithContentDescription("我的").performClick()
            compose.awaitText("注销账号")
            compose.onNodeWithText("注销账号").performClick()
            compose.onNodeWithText("确认注销").performClick()
            // Confirming with the field empty shows the prompt instead of deleting.
            compose.awaitText("请输入 delete 确认注销")
            // Limiting the match to a dialog's descendants picks the dialog's own text field.
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("delete")
            compose.onNodeWithText("确认注销").performClick()
            compose.awaitText("账号已注销")
            compose.awaitText("手机号 / 邮箱")
            // A fresh captcha is fetched and answered from the server; signing in to the deleted
            // account must fail.
            val gone = runCatching { runBlocking { ApiClient.captcha().let { c -> ApiClient.login("13200000001", "password123", c.id, server.captchaCode(c.id)!!) } } }
            assertTrue(gone.isFailure)
        }
    }
}
