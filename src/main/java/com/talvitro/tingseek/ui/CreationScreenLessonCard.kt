/*
 * Draws one lesson card on the creation screen. It passes the card the high score stored for the
 * lesson and a primary action chosen by the lesson's status.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talvitro.tingseek.net.CustomLessonSummary
import com.talvitro.tingseek.store.AppState

internal class CreationScreenLessonCard(
    private val lesson: CustomLessonSummary,
    private val app: AppState,
    private val onOpenLesson: (String) -> Unit,
    private val onReviewLesson: (String) -> Unit
) {

    @Composable
    operator fun invoke() {
        val score = app.highScores[lesson.id]
        // Remembered per lesson and callbacks, so recomposition reuses the same action until one
        // of them changes.
        val primaryAction = remember<CreationScreenCardAction>(lesson, onOpenLesson, onReviewLesson) { CreationScreenCardAction(lesson, onOpenLesson, onReviewLesson) }
        // useGeneratedBg is false here, while the plaza card passes true.
        CustomLessonCard(lesson = lesson, useGeneratedBg = false, score = score, primaryAction = primaryAction)
    }
}
