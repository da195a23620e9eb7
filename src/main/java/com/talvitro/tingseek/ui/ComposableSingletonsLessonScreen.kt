/*
 * Header items for lesson phases 0 to 3, each calling PhaseHeader with its phase number and bottom
 * padding. The LazyItemScope receiver lets them be passed directly as lazy list item content, and
 * because nothing is captured, the same instance is reused.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsLessonScreen {

  val phase0Header: @Composable() (LazyItemScope.() -> Unit) =
    @Composable {
        PhaseHeader(
        phase = 0,
        modifier = Modifier.padding(bottom = 20.dp),
    )
    }

  val phase1Header: @Composable() (LazyItemScope.() -> Unit) =
    @Composable {
        PhaseHeader(
        phase = 1,
        modifier = Modifier.padding(bottom = 20.dp),
    )
    }

  val phase2Header: @Composable() (LazyItemScope.() -> Unit) =
    @Composable {
        PhaseHeader(
        phase = 2,
        modifier = Modifier.padding(bottom = 20.dp),
    )
    }

  val phase3Header: @Composable() (LazyItemScope.() -> Unit) =
    @Composable {
        // Phase 3 gets 12.dp of bottom padding instead of 20.dp, so less space follows this header
        // than the other three.
        PhaseHeader(
        phase = 3,
        modifier = Modifier.padding(bottom = 12.dp),
    )
    }
}
