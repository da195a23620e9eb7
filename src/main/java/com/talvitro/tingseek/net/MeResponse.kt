package com.talvitro.tingseek.net

// ------ 账号 ------
data class MeResponse(
    val id: String,
    val phone: String?,
    val email: String?,
    val nickname: String?,
    val supportWechat: String?,
    val daysLeft: Int?
)
