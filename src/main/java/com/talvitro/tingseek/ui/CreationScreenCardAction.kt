package com.talvitro.tingseek.ui

import com.talvitro.tingseek.net.CustomLessonSummary

internal class CreationScreenCardAction(
    private val lesson: CustomLessonSummary,
    private val onOpenLesson: (String) -> Unit,
    private val onReviewLesson: (String) -> Unit
) : Function0<Unit> {

    /**
     * Any status outside these listed values, including "ready" misspelled, makes the tap do
     * nothing.
     */
    override fun invoke() {
        // Ready lessons open directly; any other known status goes to the review screen.
        when (lesson.status) {
            "ready" -> onOpenLesson(lesson.id)
            "pending", "generating_content", "generating_audio", "review", "rejected", "failed" -> onReviewLesson(lesson.id)
        }
    }
}
