/*
 * Wraps a list of WordBookItem values; the list is non-null but may be empty.
 */
package com.talvitro.tingseek.net

data class WordBookResponse(
    val items: List<WordBookItem>
)
