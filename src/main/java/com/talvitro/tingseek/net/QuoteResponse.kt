/*
 * Pairs one en string with one cn string, and neither may be null.
 */
package com.talvitro.tingseek.net

data class QuoteResponse(
    val en: String,
    val cn: String
)
