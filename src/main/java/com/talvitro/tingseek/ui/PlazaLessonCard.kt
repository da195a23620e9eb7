/*
 * Draws a plaza lesson card with the lesson's stored high score, the generated background, and an
 * action that opens the lesson.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talvitro.tingseek.net.CustomLessonSummary
import com.talvitro.tingseek.store.AppState

internal class PlazaLessonCard(
    private val lesson: CustomLessonSummary,
    private val app: AppState,
    private val onOpenLesson: (String) -> Unit
) {

    @Composable
    operator fun invoke() {
        val score = app.highScores[lesson.id]
        // Remembered per callback and lesson, so the same action instance survives recomposition.
        val openAction = remember<PlazaLessonOpenAction>(onOpenLesson, lesson) { PlazaLessonOpenAction(onOpenLesson, lesson) }
        CustomLessonCard(lesson = lesson, useGeneratedBg = true, score = score, primaryAction = openAction)
    }
}
