/*
 * Maps daily study minutes to one of six levels. Each level carries display text, a fill color, an
 * ink color and a slice of a 0-to-1 arc. `of()` chooses the level. Each arc starts where the
 * previous one ends, so together they cover the whole arc from 0 to 1.
 */
package com.talvitro.tingseek.ui

import androidx.compose.ui.graphics.Color

enum class StudyLevel(
    val title: String,
    val advice: String,
    val color: Color,
    val ink: Color,
    val arcStart: Float,
    val arcEnd: Float,
) {
    L0(
        title = "L0 未达成打卡",
        advice = "冲向最低打卡门槛",
        color = Color(0xFFB4B4B8),
        ink = Color(0xFF6E6E73),
        arcStart = 0f,
        arcEnd = 0.22f,
    ),
    L1(
        title = "L1 最低生存打卡",
        advice = "有余力可冲 L2",
        color = Color(0xFF4FAE74),
        ink = Color(0xFF10784B),
        arcStart = 0.22f,
        arcEnd = 0.50f,
    ),
    L2(
        title = "L2 日常标准打卡",
        advice = "恭喜完成标准打卡",
        color = Color(0xFFE8B44F),
        ink = Color(0xFF97701A),
        arcStart = 0.50f,
        arcEnd = 0.71f,
    ),
    L3(
        title = "L3 高质量学习日",
        advice = "进入高效学习区间",
        color = Color(0xFFF0894A),
        ink = Color(0xFFB4551A),
        arcStart = 0.71f,
        arcEnd = 0.85f,
    ),
    L4(
        title = "L4 高强度学习日",
        advice = "不宜每日高强度",
        color = Color(0xFFE4623E),
        ink = Color(0xFFC2401F),
        arcStart = 0.85f,
        arcEnd = 0.95f,
    ),
    L5(
        title = "L5 极限冲刺日",
        advice = "时长收益已递减",
        color = Color(0xFFCC4646),
        ink = Color(0xFFB12E2E),
        arcStart = 0.95f,
        arcEnd = 1f,
    );

    companion object {
        /**
         * Thresholds are exclusive upper bounds checked in order. For example, 15 minutes fails `<
         * 10` and passes `< 20`, giving L1. Exactly 90 or more gives L5, and negative minutes give
         * L0.
         */
        fun of(minutes: Int): StudyLevel = when {
            minutes < 10 -> L0
            minutes < 20 -> L1
            minutes < 40 -> L2
            minutes < 60 -> L3
            minutes < 90 -> L4
            else -> L5
        }
    }
}
