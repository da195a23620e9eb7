/*
 * Starts playback of every original sentence in the lesson, passing true.
 */
package com.talvitro.tingseek.ui

internal class ChallengeDockPlayAll(
    private val model: LessonModel,
) {
    suspend operator fun invoke() {
        model.playOriginalAll(true)
    }
}
