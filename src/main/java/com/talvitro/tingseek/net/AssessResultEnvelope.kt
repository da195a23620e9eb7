package com.talvitro.tingseek.net

/** 评测结果信封 */
data class AssessResultEnvelope(
    val result: AssessCore?,
    val remainingToday: Int?,
    val dailyQuota: Int?
)
