/*
 * Maps assessment responses to core results and custom-lesson status codes to display labels.
 */
package com.talvitro.tingseek.net

fun AssessResponse.asCore(audioHash: String): AssessCore =
    AssessCore(overall, accuracy, fluency, integrity, standard, words, audioHash)

/**
 * ready yields an empty label, and unrecognised codes get the generic unknown-status label.
 */
fun customLessonStateLabel(status: String): String =
    when (status) {
        "ready" -> ""
        "failed" -> "制作失败"
        "pending" -> "等待后台审核"
        "review" -> "待提交审核"
        "rejected" -> "未通过审核"
        "generating_content" -> "TingSeek正在制作课程"
        "generating_audio" -> "TingSeek正在制作课程音频"
        else -> "状态未知"
    }
