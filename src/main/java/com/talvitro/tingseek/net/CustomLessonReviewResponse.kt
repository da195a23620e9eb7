package com.talvitro.tingseek.net

/** 自訂課程審閱回應。 */
data class CustomLessonReviewResponse(
    val id: String,
    val titleEn: String,
    val bodyEn: String,
    val status: String,
    val visibility: String,
    val rejectReason: String?,
    val content: CustomLessonGeneratedContent?,
    val job: CustomLessonJobStatus?
)
