/*
 * Starts playback of the current item only when at least one item is unlocked.
 */
package com.talvitro.tingseek.ui

import kotlinx.coroutines.CoroutineScope

internal fun playIfUnlocked(model: EarTrainingModel, scope: CoroutineScope) {
    if (model.unlocked.isNotEmpty()) model.playCurrent(scope)
}
