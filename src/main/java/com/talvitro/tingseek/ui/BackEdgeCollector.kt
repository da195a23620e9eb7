/*
 * Stores the swipe edge of each back event into the shared int reference, so the latest event's
 * edge is what remains.
 */
package com.talvitro.tingseek.ui

private class BackEdgeCollector<T>(private val edge: kotlin.jvm.internal.Ref.IntRef) : kotlinx.coroutines.flow.FlowCollector<androidx.activity.BackEventCompat> {
    override suspend fun emit(value: androidx.activity.BackEventCompat) {
        edge.element = value.swipeEdge
    }
}
