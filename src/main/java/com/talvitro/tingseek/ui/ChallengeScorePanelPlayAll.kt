package com.talvitro.tingseek.ui

internal class ChallengePhase3PlayAll(
    private val model: LessonModel,
) {
    /**
     * Same call as phase two, playing all original sentences with true.
     */
    suspend operator fun invoke() {
        model.playOriginalAll(true)
    }
}
