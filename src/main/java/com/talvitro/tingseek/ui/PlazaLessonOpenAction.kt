/*
 * Click handler that opens a lesson by passing its id to onOpenLesson without checking its status.
 */
package com.talvitro.tingseek.ui

import com.talvitro.tingseek.net.CustomLessonSummary

internal class PlazaLessonOpenAction(
    private val onOpenLesson: (String) -> Unit,
    private val lesson: CustomLessonSummary
) : Function0<Unit> {

    override fun invoke() {
        onOpenLesson(lesson.id)
    }
}
