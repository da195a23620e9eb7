/*
 * Five icon lambdas for the ear-training player controls, each drawing a drawable resource tinted
 * with Ting.text and scaled with ContentScale.Fit into a square size. They take no receiver and
 * capture nothing, so one instance per icon serves every recomposition. The previous and next
 * episode icons are 22.dp, the seek icons 24.dp and the playlist icon 18.dp.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.talvitro.tingseek.R
import com.talvitro.tingseek.ui.theme.Ting

internal object ComposableSingletonsEarTrainingScreen {

  val prevEpisodeIcon: @Composable() (() -> Unit) =
    @Composable {
        // The content description gives screen readers a label, because the icon shows no visible
        // text.
        Image(
        painter = painterResource(R.drawable.prev_episode),
        contentDescription = "上一集",
        modifier = Modifier.size(22.dp),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(Ting.text),
    )
    }

  val rewindIcon: @Composable() (() -> Unit) =
    @Composable {
        Image(
        painter = painterResource(R.drawable.ic_rewind_10),
        contentDescription = "后退10秒",
        modifier = Modifier.size(24.dp),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(Ting.text),
    )
    }

  val forwardIcon: @Composable() (() -> Unit) =
    @Composable {
        Image(
        painter = painterResource(R.drawable.ic_forward_10),
        contentDescription = "前进10秒",
        modifier = Modifier.size(24.dp),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(Ting.text),
    )
    }

  val nextEpisodeIcon: @Composable() (() -> Unit) =
    @Composable {
        Image(
        painter = painterResource(R.drawable.next_episode),
        contentDescription = "下一集",
        modifier = Modifier.size(22.dp),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(Ting.text),
    )
    }

  val playlistIcon: @Composable() (() -> Unit) =
    @Composable {
        // The tint filter replaces the drawable's own colors and keeps its alpha, so all five
        // icons share Ting.text while their shapes stay intact.
        Image(
        painter = painterResource(R.drawable.playlist),
        contentDescription = "播放列表",
        modifier = Modifier.size(18.dp),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(Ting.text),
    )
    }
}
