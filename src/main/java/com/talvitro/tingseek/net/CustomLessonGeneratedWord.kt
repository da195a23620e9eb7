/*
 * Holds a word with its optional phonetic and meaning strings.
 */
package com.talvitro.tingseek.net

data class CustomLessonGeneratedWord(
    val word: String,
    val phonetic: String?,
    val meaning: String?
)
