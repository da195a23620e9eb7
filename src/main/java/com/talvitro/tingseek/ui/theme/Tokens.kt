package com.talvitro.tingseek.ui.theme

import androidx.compose.foundation.background
import androidx.compose.material3.Typography
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 字号阶梯（sp）。 */
object TingFont {
    val micro = 11.sp
    val caption = 12.sp
    val caption1 = 12.sp
    val footnote = 13.sp
    val subhead = 15.sp
    val callout = 16.sp
    val body = 17.sp
    val title3 = 20.sp
    val title2 = 22.sp
    val title = 28.sp
    val display = 40.sp
}

/** 尺寸：页边距、按钮与控件高度。 */
object TingSize {
    val pageGutter = 16.dp
    val chip = 28.dp
    val control = 36.dp
    val primary = 44.dp
    val primaryTall = 52.dp
}

/** 圆角阶梯：small < medium < large < card。 */
object TingRadius {
    val small = 8.dp
    val medium = 12.dp
    val large = 16.dp
    val card = 20.dp
}

object TingSpacing {
    val md = 12.dp
}

/** Material3 字体；字号由各处直接取 [TingFont]。 */
val Typography = Typography()

/** 首页等页面的浅色渐变底。 */
fun Modifier.pageBackground(): Modifier = background(Ting.pageGradient)

/** 课程与泡耳朵页的暖色底。 */
fun Modifier.lessonBackground(): Modifier = background(Ting.lessonBg)
