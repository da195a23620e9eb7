/*
 * Drives sign-in and registration through the UI against a local test server, typing into editable
 * fields by position and reading captcha codes from the server. One test registers, gets the
 * expired notice, is granted days on the server and signs in to Home. The other revokes the
 * session and checks that the app returns to sign-in with a notice and clears the token.
 */
package com.talvitro.tingseek

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talvitro.tingseek.net.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs from the start: sign-in and registration, membership routes, a lost session. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class AuthJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = startServer()

    @After fun stop() = server.stop()

    /**
     * Text fields are picked by order among nodes with a set-text action, so the indexes follow
     * the screen's field order.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    /**
     * Waits until the server holds a captcha code, then types the latest one into field i.
     */
    private fun captcha(i: Int) {
        compose.await { server.latestCaptchaCode() != null }
        field(i).performTextInput(server.latestCaptchaCode()!!)
    }

    @Test fun registerThenSignInExpiredToHelpAndGrantedToHome() {
        launchApp(server).use { app ->
            compose.awaitText("验证码")
            compose.onNodeWithText("注册").performClick()
            // Submitting with every field empty first checks the missing-fields message.
            compose.clickLast("注册并开始")
            compose.awaitText("请填写账号和密码")

            field(0).performTextInput("13300000001")
            field(1).performTextInput("password123")
            field(2).performTextInput("小王")
            captcha(3)
            compose.clickLast("注册并开始")
            // a new account has no paid days
            compose.awaitText("账户有效期已用完，请联系客服续期")

            // back from the expired Help page signs out
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.awaitText("手机号 / 邮箱")
            // Days are granted on the server while signed out, so the next sign-in sees 30 days.
            server.grantDays("13300000001", 30)
            field(0).performTextInput("13300000001")
            field(1).performTextInput("password123")
            captcha(2)
            compose.clickLast("登录")
            compose.awaitText("有效期剩 30 天")
            compose.onNodeWithText("全部课程").assertExists()
        }
    }

    @Test fun aLostSessionReturnsToSignInWithANotice() {
        server.register("13300000002", days = 30)
        launchApp(server).use {
            compose.awaitText("有效期剩 30 天")
            // the account is gone on the server, so the next call answers 401
            runBlocking { ApiClient.deleteAccount() }
            // Setting an unknown token makes the next request fail; tapping a tab triggers that
            // request.
            ApiClient.token = "revoked"
            compose.onNodeWithText("创作").performClick()
            compose.awaitText("登录状态已失效，请重新登录")
            assertNull(ApiClient.token)
        }
    }
}
