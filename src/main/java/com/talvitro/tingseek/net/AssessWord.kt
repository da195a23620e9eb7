/*
 * One assessed word with its score; beg and end default to null.
 */
package com.talvitro.tingseek.net

data class AssessWord(
    val word: String,
    val score: Int,
    val dp: String,
    val beg: Int? = null,
    val end: Int? = null
)
