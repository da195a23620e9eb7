/*
 * Returns an ok flag, whether the lesson is favorited, and its current favorite count.
 */
package com.talvitro.tingseek.net

data class CustomLessonFavoriteResponse(
    val ok: Boolean,
    val favorited: Boolean,
    val favoriteCount: Int
)
