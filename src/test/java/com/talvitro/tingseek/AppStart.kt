/*
 * Launches MainActivity against a local test server passed in the tl_base extra. It waits for the
 * sign-in screen and for the server to have issued a captcha, then renders the window into a
 * bitmap and writes it as a PNG.
 */
package com.talvitro.tingseek

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the replacement server on this machine and MainActivity under Robolectric, pointed at
 * it with the tl_base extra. Saves what the screen shows to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = PHONE)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Each test instance gets its own server, which is stopped after the test.
     */
    private val server = startServer()

    @After fun stop() = server.stop()

    @Test fun startsOnTheSignInScreen() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("tl_base", server.baseUrl)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.awaitText("注册")
            compose.await { server.latestCaptchaCode() != null }
            // After the captcha exists, the test clock is moved on 3 s and settled before the
            // capture.
            compose.mainClock.advanceTimeBy(3_000)
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Native graphics mode, set on the class, lets view.draw produce real pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
