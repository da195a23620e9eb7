/*
 * When an emitted phase differs from the model's phase, it stops all audio and then switches the
 * phase. Repeats of the same phase are ignored.
 */
package com.talvitro.tingseek.ui

private class LessonPhaseCollector<T>(private val model: LessonModel) : kotlinx.coroutines.flow.FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value != model.phase) { model.audio.stopAll(); model.phase = value }
    }
}
