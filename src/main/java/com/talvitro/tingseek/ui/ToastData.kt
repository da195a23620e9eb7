/*
 * Holds one toast's id, message, kind, duration in seconds and optional tap action.
 */
package com.talvitro.tingseek.ui

data class ToastData(
    val id: Long,
    val msg: String,
    val kind: ToastKind,
    val seconds: Double,
    val onClick: (() -> Unit)? = null,
)
