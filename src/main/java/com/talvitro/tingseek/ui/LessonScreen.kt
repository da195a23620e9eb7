package com.talvitro.tingseek.ui

import com.talvitro.tingseek.net.ApiException

// 测评最长等待：单句 30 秒，整段 60 秒，超时后放弃本次测评。
private const val ASSESS_TIMEOUT_SENTENCE_MS = 30_000L
private const val ASSESS_TIMEOUT_OVERALL_MS = 60_000L

/** 5 个阶段：标题 + 一句说明 */
val PHASES = listOf(
    "介绍" to "先听中英文大意；录一段\"基准音\"打底，也可直接开始。",
    "精听" to "逐句自动播放，播完就跟读录音；点任意句子可重听。",
    "逐句" to "自动逐句播放\"原版 → 你的录音\"；点句可重听或重录。",
    "整段" to "按下方比例挖空，点空格看答案；准备好后录制整段。",
    "复盘" to "对比\"学习前 / 学习后 / 原版\"，听见自己的进步。",
)

/** 把测评异常翻成用户可读的文案 */
internal fun assessErrorText(e: Exception): String {
    // Quota exhaustion is checked before expiry, so an exception matching both shows the quota
    // message.
    if (e is ApiException && e.isQuotaExhausted()) return "🎧 今日测评次数已用完\n明早 0 点重置"
    if (e is ApiException && e.isExpired()) return "账户有效期已用完，请续费后继续使用"
    // A null message falls back to a generic retry prompt rather than printing null.
    return "测评失败：${e.message ?: "请稍后重试"}"
}
