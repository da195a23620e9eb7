/*
 * Holds the design tokens as fixed Color and Brush values in a single object. TingSeekTheme maps
 * some of them into Material roles, and callers can read any of them directly as Ting members.
 * Several names are aliases of other tokens, so editing a source value also changes each alias.
 */
package com.talvitro.tingseek.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * 设计 token
 */
object Ting {
    // 底色 / 表面 / 品牌色
    val bg = Color(0xFFF2F2F2)
    val surface = Color(0xFFFFFFFF)
    val surface2 = Color(0xFFF7F7F7)
    val primary = Color(0xFFF07316)
    val primaryInk = Color(0xFFD9590F)
    val primaryDim = Color(0xFFFFF2E8)
    /**
     * highlight, textMuted, textTertiary and noneGray alias other tokens, so they change together
     * with their sources.
     */
    val highlight = primaryInk
    // 文本层级
    val text = Color(0xFF111113)
    val text2 = Color(0xFF636368)
    val text3 = Color(0xFF8E8E93)
    val textMuted = text3
    val textTertiary = text3
    // 语义色
    val good = Color(0xFF0B7A4E)
    val mid = Color(0xFFB47500)
    val low = Color(0xFFC63B27)
    val goodSoft = Color(0xFFE6F3EC)
    val midSoft = Color(0xFFFBF1DE)
    val lowSoft = Color(0xFFFBEAE6)
    // 琥珀暖色
    val amber = Color(0xFFE8A033)
    val amberInk = Color(0xFFA8700F)
    val amberSoft = Color(0xFFFDF4E3)
    val accent = Color(0xFFFFC56B)
    // 分隔线
    val hairline = Color(0x0F000000)
    val lineStrong = Color(0x24000000)
    // 抬升的输入框底
    val bgElev = Color(0xFFFAFAFA)
    val noneGray = text3

    // 品牌渐变
    val brandLight = Color(0xFFFF984A)
    val brandDeep = Color(0xFFEE6012)
    /**
     * Compose resolves infinite offsets to the drawn bounds. The gradient therefore runs from the
     * top-right corner to the bottom-left corner at any size.
     */
    val brandGradient = Brush.linearGradient(listOf(brandLight, brandDeep), start = Offset(Float.POSITIVE_INFINITY, 0f), end = Offset(0f, Float.POSITIVE_INFINITY))

    // 页面背景：纵向多色浅底渐变
    val pageGradient = Brush.verticalGradient(
        0.00f to Color(0xFFEEDCD0),
        0.38f to Color(0xFFEAE7E3),
        0.60f to Color(0xFFE3E7E5),
        0.82f to Color(0xFFDCE5E2),
        1.00f to Color(0xFFDDE2EA),
    )

    val lessonBg = Color(0xFFF7F2E9)
}
