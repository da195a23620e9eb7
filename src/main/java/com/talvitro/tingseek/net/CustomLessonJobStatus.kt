package com.talvitro.tingseek.net

/** 作業狀態。 */
data class CustomLessonJobStatus(
    val id: String,
    val kind: String,
    val stage: String,
    val status: String,
    val progress: Int,
    val error: String?,
    val updatedAt: String?
)
