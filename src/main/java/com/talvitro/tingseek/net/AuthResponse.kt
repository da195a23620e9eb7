/*
 * Auth reply where the token is required and the user id and nickname may be null.
 */
package com.talvitro.tingseek.net

data class AuthResponse(
    val token: String,
    val userId: String?,
    val nickname: String?
)
