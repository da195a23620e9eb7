package com.talvitro.tingseek.store

/** One-time flag for the lesson-flow onboarding, stored in a [ConsentStore]. */
object LessonOnboarding {
    const val KEY = "onboarding.lessonFlow.v1"
    fun hasSeen(store: ConsentStore): Boolean = store.isGranted(KEY)
    fun markSeen(store: ConsentStore) = store.grant(KEY)
}
