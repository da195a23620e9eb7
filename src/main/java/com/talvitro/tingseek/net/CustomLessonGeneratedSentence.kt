/*
 * Holds the en and cn text, plus optional tutorial text and key words.
 */
package com.talvitro.tingseek.net

data class CustomLessonGeneratedSentence(
    val en: String,
    val cn: String,
    val tutorialText: String?,
    val keyWords: List<String>?
)
