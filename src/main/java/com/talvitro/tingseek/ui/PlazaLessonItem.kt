/*
 * Renders the lesson at a list index as a card that swipes to reveal a favorite toggle, labeled by
 * its favorited flag, with the click action rebuilt only when in-flight state, lesson or app
 * changes.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.talvitro.tingseek.net.CustomLessonSummary
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.ui.theme.Ting

class PlazaLessonItem(
    private val items: List<CustomLessonSummary>,
    private val app: AppState,
    private val onOpenLesson: (String) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // The lesson's id being in favoriteInFlight marks a pending favorite request.
        val inFlight = s.id in app.favoriteInFlight
        val fav = s.isFavorited
        val onFav = remember(inFlight, s, app) {
            PlazaFavoriteAction(inFlight, s, app)
        }
        SwipeToRevealAction(
            label = if (fav) "取消收藏" else "收藏",
            onClick = onFav,
            revealWidth = 88.dp,
            backgroundColor = Ting.primary,
        ) {
            // The trailing call renders the card built for this lesson as the row content.
            PlazaLessonCard(s, app, onOpenLesson)()
        }
    }
}
