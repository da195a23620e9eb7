/*
 * Describes one word book entry: the word, its optional phonetic and meaning, lesson links, and
 * timestamps kept as strings.
 */
package com.talvitro.tingseek.net

data class WordBookItem(
    val id: Int,
    val word: String,
    val phonetic: String?,
    val meaning: String?,
    val lessonId: String,
    val lessonDay: Int,
    val lessonTitle: String,
    val createdAt: String,
    val updatedAt: String
)
