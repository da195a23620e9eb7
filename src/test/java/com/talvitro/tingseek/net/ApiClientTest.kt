/*
 * Checks ApiClient's auth calls and its unauthorized path against the replacement server. Every
 * register or login needs a fresh captcha, whose answer the test reads from the server through
 * captchaCode. A failed attempt uses the code up, and only a successful call replaces the stored
 * token. The fails helper runs a suspend call and casts its exception to ApiException, so a call
 * that succeeds or throws anything else fails the test.
 */
package com.talvitro.tingseek.net

import android.os.Looper
import com.talvitro.tingseek.startServer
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = startServer()

    @After fun stop() = server.stop()

    private fun fails(block: suspend () -> Unit): ApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException

    @Test fun registerAndLoginCheckTheCaptchaOnceAndStoreTheToken() {
        val c1 = runBlocking { ApiClient.captcha() }
        assertTrue(c1.svg.contains("<path"))
        val wrong = fails { ApiClient.register("a@b.cn", "password123", "", c1.id, "x") }
        // A wrong captcha answer gives a 400 and stores no token.
        assertEquals(400, wrong.code)
        assertNull(ApiClient.token)
        // the code was used up by the failed attempt
        assertNull(server.captchaCode(c1.id))

        val c2 = runBlocking { ApiClient.captcha() }
        // The captcha is correct but the password is too short, and the server's message comes
        // through as the exception message.
        val short = fails { ApiClient.register("a@b.cn", "short", "", c2.id, server.captchaCode(c2.id)!!) }
        assertEquals("密码至少 8 位", short.message)

        val c3 = runBlocking { ApiClient.captcha() }
        val auth = runBlocking { ApiClient.register("a@b.cn", "password123", "Ann", c3.id, server.captchaCode(c3.id)!!) }
        assertEquals(auth.token, ApiClient.token)
        // The account has no granted days yet, so daysLeft is 0.
        assertEquals(0, runBlocking { ApiClient.me() }.daysLeft)

        val c4 = runBlocking { ApiClient.captcha() }
        val bad = fails { ApiClient.login("a@b.cn", "wrong-password", c4.id, server.captchaCode(c4.id)!!) }
        assertEquals(400, bad.code)
        // A wrong password is a 400 and not a 401, so the earlier token stays stored.
        assertFalse(bad.isUnauthorized())
        assertEquals(auth.token, ApiClient.token)

        val c5 = runBlocking { ApiClient.captcha() }
        val again = runBlocking { ApiClient.login("a@b.cn", "password123", c5.id, server.captchaCode(c5.id)!!) }
        assertEquals(again.token, ApiClient.token)
        assertNotNull(runBlocking { ApiClient.me() }.id)
    }

    @Test fun unauthorizedCallsNotifyOnTheMainLooper() {
        var onMain: Boolean? = null
        ApiClient.onUnauthorized = { onMain = Looper.myLooper() == Looper.getMainLooper() }
        ApiClient.token = "no-such-token"
        val e = fails { ApiClient.me() }
        assertTrue(e.isUnauthorized())
        // The callback is posted to the main looper, not run on the calling thread, so it has not
        // run until the looper is idled.
        assertNull(onMain)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, onMain)
        ApiClient.onUnauthorized = null
    }
}
