/*
 * Wraps playing one file through the model's audio as a suspending callable.
 */
package com.talvitro.tingseek.ui

internal class FinishPhaseFilePlay(private val model: LessonModel, private val file: java.io.File) {
    suspend operator fun invoke() { model.audio.playFileToEnd(file) }
}
