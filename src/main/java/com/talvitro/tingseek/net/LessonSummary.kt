package com.talvitro.tingseek.net

/** 课程列表项。 */
data class LessonSummary(
    val id: String,
    val day: Int,
    val title: String,
    val titleEn: String?,
    val category: String?,
    val version: Int
)
