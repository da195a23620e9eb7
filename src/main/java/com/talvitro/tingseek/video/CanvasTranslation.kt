/*
 * Translates the canvas around a drawing block, restoring the saved state even if it throws.
 */
package com.talvitro.tingseek.video

import android.graphics.Canvas

/** 平移画布后执行 block，结束时恢复到平移前的状态。 */
internal inline fun Canvas.withTranslation(dx: Float, dy: Float, block: () -> Unit) {
    val n = save()
    translate(dx, dy)
    try {
        block()
    } finally {
        restoreToCount(n)
    }
}
