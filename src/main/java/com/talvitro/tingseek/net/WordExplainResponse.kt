package com.talvitro.tingseek.net

// 词语解释结果：通用解释 + 结合原句的意思 + 解释。
data class WordExplainResponse(
    val word: String?,
    val phonetic: String?,
    val generalMeaning: String?,
    val contextualMeaning: String?,
    val contextExplanation: String?,
)
