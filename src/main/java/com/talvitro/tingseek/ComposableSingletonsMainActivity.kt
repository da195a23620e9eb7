/*
 * Compose lambdas for the activity: the themed app root, and the labels for a later/upgrade button
 * pair.
 */
package com.talvitro.tingseek

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvitro.tingseek.ui.theme.TingSeekTheme

internal object ComposableSingletonsMainActivity {
    /**
     * This lambda reads appRootContent only when it runs, after the object is built, so the later
     * declaration is fine.
     */
    val themedAppRoot: @Composable () -> Unit = {
        TingSeekTheme(appRootContent)
    }

    val appRootContent: @Composable () -> Unit = {
        AppRoot()
    }

    val laterButtonText: @Composable RowScope.() -> Unit = {
        Text("以后再说")
    }

    val upgradeButtonText: @Composable RowScope.() -> Unit = {
        Text("去升级")
    }
}
