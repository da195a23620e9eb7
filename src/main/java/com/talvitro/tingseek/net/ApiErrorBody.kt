package com.talvitro.tingseek.net

/** 后端错误体：面向用户的 message 与机器可读的 errorCode。 */
data class ApiErrorBody(
    val message: String?,
    val errorCode: String?
)
