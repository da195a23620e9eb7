package com.talvitro.tingseek.net

/** 自訂課程送出回應。 */
data class CustomLessonSubmitResponse(
    val ok: Boolean,
    val id: String,
    val status: String,
    val dailyLimit: Int?,
    val remainingToday: Int?
)
