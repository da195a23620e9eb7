/*
 * Activity entry point: sets up the API client, then the recording, assessment-cache and media
 * stores, then edge-to-edge drawing, and finally shows the themed app root.
 */
package com.talvitro.tingseek

import android.content.pm.ApplicationInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import com.talvitro.tingseek.audio.MediaCache
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.store.AssessCacheStore
import com.talvitro.tingseek.store.RecordingStore

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApiClient.init(this)

        // Only debuggable builds read the tl_base and tl_token extras, and a missing extra leaves
        // that setting unchanged.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            intent.getStringExtra("tl_base")?.let { ApiClient.baseUrl = it }
            intent.getStringExtra("tl_token")?.let { ApiClient.token = it }
        }

        RecordingStore.init(this@MainActivity)
        AssessCacheStore.init(this)
        MediaCache.init(this)

        enableEdgeToEdge()
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // True gives dark status and navigation bar icons, for light content drawn behind the
        // bars.
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true

        setContent(content = ComposableSingletonsMainActivity.themedAppRoot)
    }
}
