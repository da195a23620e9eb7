package com.talvitro.tingseek.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * One object holds the shared composable lambdas, so every call site reuses a single instance
 * instead of building a new one.
 */
internal object ComposableSingletonsComponents {
    // Empty row content. It captures nothing, so one instance is shared.
    val emptyRowContent: @Composable() (RowScope.() -> Unit) = {}
}
