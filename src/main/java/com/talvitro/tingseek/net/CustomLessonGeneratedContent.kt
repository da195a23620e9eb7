/*
 * Groups a title, category, optional intro text, and lists of sentences and words.
 */
package com.talvitro.tingseek.net

data class CustomLessonGeneratedContent(
    val title: String,
    val category: String,
    val introText: String?,
    val sentences: List<CustomLessonGeneratedSentence>,
    val words: List<CustomLessonGeneratedWord>
)
