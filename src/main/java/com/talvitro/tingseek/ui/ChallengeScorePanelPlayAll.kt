package com.talvitro.tingseek.ui

/**
 * This class holds only the model, and each invocation starts a new playOriginalAll call.
 */
internal class ChallengeScorePanelPlayAll(
    private val model: LessonModel,
) {
    /**
     * Same call as ChallengeDockPlayAll, playing all original sentences with true.
     */
    suspend operator fun invoke() {
        model.playOriginalAll(true)
    }
}
