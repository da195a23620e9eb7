/*
 * Holds one custom lesson record and derives display and sharing values from its nullable fields.
 */
package com.talvitro.tingseek.net

data class CustomLessonSummary(
    val id: String,
    val titleEn: String,
    val bodyEn: String?,
    val title: String?,
    val status: String,
    val visibility: String?,
    val rejectReason: String?,
    val ownerId: String?,
    val ownerNickname: String?,
    val createdAt: String?,
    val sentenceCount: Int?,
    /** 公开讲座的点赞数。 */
    val favoriteCount: Int?,
    /** 0/1，非 0 表示已点赞。 */
    val favorited: Int?,
    /** 讲座导入任务类型。 */
    val jobKind: String?
) {
    /**
     * A null or blank title falls back to titleEn.
     */
    val displayTitle: String
        get() = title?.takeIf { it.isNotBlank() } ?: titleEn

    /** 公开讲座作者展示名；后端未返回昵称时兜底为“匿名用户”。 */
    val authorName: String
        get() = ownerNickname?.takeIf { it.isNotBlank() } ?: "匿名用户"

    /**
     * Null counts as 0, so both null and 0 mean not favorited.
     */
    val isFavorited: Boolean get() = (favorited ?: 0) != 0

    /**
     * Both are exact, case-sensitive matches, so a null visibility is never eligible.
     */
    val isShareEligible: Boolean
        get() = status == "ready" && visibility == "public"
}
