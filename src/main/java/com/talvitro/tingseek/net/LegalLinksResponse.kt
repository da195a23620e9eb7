package com.talvitro.tingseek.net

/** 用户协议 / 隐私政策 / 支持页的外链。 */
data class LegalLinksResponse(
    val termsURL: String?,
    val privacyURL: String?,
    val supportURL: String?
)
