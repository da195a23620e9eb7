package com.talvitro.tingseek.ui

import com.talvitro.tingseek.net.AssessResponse

/**
 * 评分对话状态类
 *
 * 作用：封装评分结果参数，用于 UI 层展示
 */
class AssessDialogState(
    val r: AssessResponse,
    val sentence: String?,
    val isOverall: Boolean,
)
