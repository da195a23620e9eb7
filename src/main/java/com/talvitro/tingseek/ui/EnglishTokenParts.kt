/*
 * Holds one English token split into leading, core and trailing text.
 */
package com.talvitro.tingseek.ui

data class EnglishTokenParts(
    val leading: String,
    val core: String,
    val trailing: String
)
