/*
 * Holds an optional phonetic and an optional meaning, and either can be null on its own.
 */
package com.talvitro.tingseek.net

data class WordEntry(
    val phonetic: String?,
    val meaning: String?
)
