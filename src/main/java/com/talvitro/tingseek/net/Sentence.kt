package com.talvitro.tingseek.net

/**
 * keyWords  : キーワード（null 可）
 * tutorialText: 解説情報（null 可）
 */
data class Sentence(
    val en: String,
    val cn: String?,
    val keyWords: List<String>?,
    val tutorialText: String? = null
)
