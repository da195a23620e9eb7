package com.talvitro.tingseek.net

/** 自訂課程列表回應。 */
data class CustomLessonListResponse(
    val items: List<CustomLessonSummary>
)
