/*
 * Click handler that flips a plaza lesson's favorite status through the app state, and does
 * nothing while inFlight is true.
 */
package com.talvitro.tingseek.ui

import com.talvitro.tingseek.net.CustomLessonSummary
import com.talvitro.tingseek.store.AppState

internal class PlazaFavoriteAction(
    private val inFlight: Boolean,
    private val lesson: CustomLessonSummary,
    private val app: AppState
) : Function0<Unit> {

    override fun invoke() {
        if (!inFlight) {
            // The direction is taken before the toggle call, so the toast reports the change that
            // was requested.
            val adding = !lesson.isFavorited
            app.toggleFavorite(lesson, PlazaFavoriteToast(adding))
        }
    }
}
