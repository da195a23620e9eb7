/*
 * Pairs a captcha id with its SVG image, held as a string.
 */
package com.talvitro.tingseek.net

data class CaptchaResponse(
    val id: String,
    val svg: String
)
