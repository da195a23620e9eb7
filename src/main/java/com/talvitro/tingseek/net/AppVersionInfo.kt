package com.talvitro.tingseek.net

/** 版本检查结果：enabled && update == true 才提示；force 时不可稍后。 */
data class AppVersionInfo(
    val enabled: Boolean,
    val update: Boolean?,
    val force: Boolean?,
    val latestVersion: String?,
    val notes: String?,
    val url: String?
)
