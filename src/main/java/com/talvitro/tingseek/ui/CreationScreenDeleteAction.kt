/*
 * Click handler that marks one lesson for deletion by writing its id into the shared pendingDelete
 * state, replacing any id already there.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState
import com.talvitro.tingseek.net.CustomLessonSummary

internal class CreationScreenDeleteAction(
    private val lesson: CustomLessonSummary,
    private val pendingDelete: MutableState<String?>
) : Function0<Unit> {

    override fun invoke() {
        pendingDelete.value = lesson.id
    }
}
