/*
 * Moves a swipe offset during drags and returns it to rest on release.
 */
package com.talvitro.tingseek.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// 按拖动增量移动偏移，限制在 [-maxOffset, 0] 之间
internal suspend fun snapOffsetBy(offsetX: Animatable<Float, AnimationVector1D>, delta: Float, maxOffset: Float) {
    val cur = offsetX.value
    // With maxOffset 100, cur -50 and delta -80 clamp to -100.
    val next = (cur + delta).coerceIn(-maxOffset, 0f)
    offsetX.snapTo(next)
}

internal suspend fun animateOffsetToZero(offsetX: Animatable<Float, AnimationVector1D>) {
    // 释放回原位
    offsetX.animateTo(0f)
}
