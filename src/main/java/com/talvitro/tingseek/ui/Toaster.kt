/*
 * Holds the one visible toast as Compose state, and each show call replaces it, so only the newest
 * message is shown. Each toast gets a fresh id from a counter, which ToastHost uses to restart its
 * timer.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 全局 toast 单例：任意处 `Toaster.show("…")` 触发，由 [ToastHost] 渲染。 */
object Toaster {
    private var counter = 0L
    internal var current by mutableStateOf<ToastData?>(null)

    /** 弹一条应用内浮层 toast。自动根据关键字识别类型，可显式 [kind] 覆盖。 */
    fun show(
        msg: String,
        kind: ToastKind = classify(msg),
        seconds: Double = 2.4,
        onClick: (() -> Unit)? = null
    ) {
        // The id changes even for repeated text, so showing the same message again restarts the
        // timer.
        counter += 1
        current = ToastData(counter, msg, kind, seconds, onClick)
    }

    /**
     * Checks run in order, so a message that contains both 成功 and 失败 is classed as Success.
     */
    private fun classify(msg: String): ToastKind = when {
        msg.contains("✓") || msg.contains("🎉") || msg.contains("成功") -> ToastKind.Success
        msg.contains("失败") -> ToastKind.Error
        msg.contains("过短") || msg.contains("请先") || msg.contains("没录") ||
            msg.contains("没有") || msg.contains("暂不") -> ToastKind.Warn
        else -> ToastKind.Info
    }
}
