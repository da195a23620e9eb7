/*
 * Renders the list row at a given index by building the lesson card and showing it as is when the
 * status is "ready". For any other status, the card is wrapped so a delete click stores the lesson
 * id in pendingDelete.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talvitro.tingseek.net.CustomLessonSummary
import com.talvitro.tingseek.store.AppState

class CreationScreenItemContent(
    private val items: List<CustomLessonSummary>,
    private val app: AppState,
    private val onOpenLesson: (String) -> Unit,
    private val onReviewLesson: (String) -> Unit,
    private val pendingDelete: MutableState<String?>
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws if index is outside items, so items must be the same list the lazy layout was
        // sized from.
        val lesson = items[index]
        val card: @Composable () -> Unit = { CreationScreenLessonCard(lesson, app, onOpenLesson, onReviewLesson)() }
        if (lesson.status == "ready") {
            card()
        } else {
            // Lessons that are not ready can be swiped to reveal a delete action.
            val onDelete = remember<CreationScreenDeleteAction>(lesson) { CreationScreenDeleteAction(lesson, pendingDelete) }
            SwipeToRevealAction(label = "删除", onClick = onDelete, content = card)
        }
    }
}
