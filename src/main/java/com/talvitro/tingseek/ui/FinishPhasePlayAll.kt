/*
 * Exposes the model's playOriginalAll as a suspending callable object.
 */
package com.talvitro.tingseek.ui

internal class FinishPhasePlayAll(private val model: LessonModel) {
    suspend operator fun invoke() { model.playOriginalAll() }
}
