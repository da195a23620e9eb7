/*
 * Holds an immutable snapshot of day progress, completed lessons and minute totals; todayMinutes
 * defaults to null.
 */
package com.talvitro.tingseek.net

data class ProgressState(
    val highestCompletedDay: Int,
    val nextDay: Int,
    val maxAvailableDay: Int,
    val completedLessons: List<String>,
    val tomorrowUnlocked: Boolean,
    val totalMinutes: Int?,
    val todayMinutes: Int? = null
)
