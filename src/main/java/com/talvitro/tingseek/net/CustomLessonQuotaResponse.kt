package com.talvitro.tingseek.net

/** 自訂課程每日配額回應。 */
data class CustomLessonQuotaResponse(
    val dailyLimit: Int,
    val usedToday: Int,         // 今日已送出
    val remainingToday: Int,
    val quotaDate: String,
    val resetsAt: String
)
