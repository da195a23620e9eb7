/*
 * Carries a saved flag beside a nullable WordBookItem, and the class does not check that the two
 * agree.
 */
package com.talvitro.tingseek.net

data class WordBookStatusResponse(
    val saved: Boolean,
    val item: WordBookItem?
)
