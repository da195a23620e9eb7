package com.talvitro.tingseek.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.net.Sentence
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.TingRadius
import com.talvitro.tingseek.ui.theme.TingSize
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

// ============================================================================
//  共享组件：返回键、顶栏、徽章、课程卡、底部 Dock、句子卡、侧滑操作……
// ============================================================================

/** 折线箭头：[left] 为 ‹，否则 ›。 */
@Composable
private fun Chevron(color: Color, left: Boolean, modifier: Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val path = Path().apply {
            if (left) {
                // Points are fractions of the canvas, so the arrow scales with the modifier size.
                // The left arrow's tip sits at 30% of the width and its ends at 65%.
                moveTo(w * 0.65f, h * 0.2f); lineTo(w * 0.3f, h * 0.5f); lineTo(w * 0.65f, h * 0.8f)
            } else {
                moveTo(w * 0.35f, h * 0.2f); lineTo(w * 0.7f, h * 0.5f); lineTo(w * 0.35f, h * 0.8f)
            }
        }
        // The 2.dp stroke is converted to pixels for each density. Round caps and joins soften the
        // three-point line.
        drawPath(path, color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/** 圆形返回键。 */
@Composable
fun AppBackButton(onClick: () -> Unit, size: Dp = TingSize.control) {
    // The clip comes before clickable, so the press ripple stays inside the circle.
    Box(
        Modifier.size(size).background(Ting.surface, CircleShape).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Chevron(Ting.text, left = true, modifier = Modifier.size(18.dp))
    }
}

/** 页面顶栏：返回键 + 标题 + 右侧操作。 */
@Composable
fun PageTopBar(
    title: String,
    onBack: () -> Unit,
    leadingDp: Dp = 0.dp,
    backSize: Dp = TingSize.control,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsComponents.emptyRowContent,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = leadingDp, top = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        AppBackButton(onBack, backSize)
        Text(title, Modifier.weight(1f), color = Ting.text, fontSize = TingFont.title3, fontWeight = FontWeight.Bold)
        actions()
    }
}

/** 小标签：实心浅橙，或描边；[cornerRadius] 为圆角矩形而非胶囊。 */
@Composable
fun TingChip(text: String, cornerRadius: Boolean = false, outlined: Boolean = false) {
    // The same shape is used for both the border and the fill, so the outline and the solid
    // versions have the same outline.
    val shape = if (cornerRadius) RoundedCornerShape(TingRadius.small) else CircleShape
    val base = if (outlined) Modifier.border(1.dp, Ting.primaryInk, shape) else Modifier.background(Ting.primaryDim, shape)
    Text(
        text, base.padding(horizontal = 8.dp, vertical = 2.dp),
        color = Ting.primaryInk, fontSize = TingFont.caption, fontWeight = FontWeight.SemiBold,
    )
}

/** 行尾小箭头。 */
@Composable
fun ChevronRight() {
    Chevron(Ting.text3, left = false, modifier = Modifier.size(16.dp))
}

/** 课程天数徽章。 */
@Composable
fun CourseDayBadge(day: Int, fg: Color, bg: Color = Color.Transparent, outlined: Boolean = false) {
    val shape = RoundedCornerShape(TingRadius.medium)
    Column(
        Modifier.size(TingSize.primary).background(bg, shape)
            .then(if (outlined) Modifier.border(1.5.dp, fg, shape) else Modifier),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("DAY", color = fg, fontSize = TingFont.micro)
        Text("$day", color = fg, fontSize = TingFont.callout, fontWeight = FontWeight.Bold)
    }
}

/** 可点的课程卡：左徽章、中内容、右附注；[current] 时描出主色边框。 */
@Composable
fun CourseCard(
    onClick: () -> Unit,
    current: Boolean,
    elevation: Dp,
    leading: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
    trailing: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(TingRadius.card)
    // Modifier order matters here. The shadow and fill come before clip, and clip comes before
    // clickable, so the ripple keeps the rounded corners. The padding comes after clickable, so
    // the whole card responds to taps. The minimum height applies inside the 14dp padding.
    Row(
        Modifier.fillMaxWidth().shadow(elevation, shape).background(Ting.surface, shape)
            .then(if (current) Modifier.border(1.5.dp, Ting.primary, shape) else Modifier)
            .clip(shape).clickable(onClick = onClick).padding(14.dp)
            .heightIn(min = TingSize.primary),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        leading()
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), content = content)
        trailing()
    }
}

/** 历史最高分；没有成绩时显示占位。 */
@Composable
fun CourseScoreBadge(score: Int?) {
    // The fixed 48dp width with end alignment keeps badges lined up down a list. When there is no
    // score, a grey placeholder is shown in place of a number.
    Text(
        score?.let { "$it 分" } ?: "未测评",
        Modifier.width(48.dp),
        color = if (score == null) Ting.text3 else Ting.primaryInk,
        fontSize = TingFont.footnote,
        fontWeight = if (score == null) FontWeight.Normal else FontWeight.Bold,
        textAlign = TextAlign.End,
    )
}

/** 分节标题：左标题，右小字。 */
@Composable
fun SectionHeading(title: String, sub: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
        Text(title, Modifier.weight(1f), color = Ting.text, fontSize = TingFont.title3, fontWeight = FontWeight.Bold)
        Text(sub, color = Ting.text3, fontSize = TingFont.footnote)
    }
}

/** 整页加载：居中转圈 + “加载中…”。 */
@Composable
fun PageLoadingView() {
    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        CircularProgressIndicator(Modifier.size(28.dp), color = Ting.text2, strokeWidth = 2.dp)
        Text("加载中…", Modifier.padding(top = 12.dp), color = Ting.text2, fontSize = TingFont.footnote)
    }
}

/** 正在播放的小声波（三根跳动的竖条）。 */
@Composable
fun SoundWave(color: Color = Color.White) {
    val transition = rememberInfiniteTransition(label = "soundWave")
    Row(Modifier.height(12.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        // Each bar has its own period (400, 520 and 640 ms), so the bars drift out of step.
        // Reverse makes each bar rise and then fall.
        for (i in 0 until 3) {
            val h by transition.animateFloat(
                initialValue = 0.3f, targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(400 + i * 120, easing = LinearEasing), RepeatMode.Reverse),
                label = "bar$i",
            )
            // The animated value ranges from 0.3 to 1, and each bar fills that fraction of the
            // 12dp row.
            Box(Modifier.width(2.dp).fillMaxHeight(h).background(color, RoundedCornerShape(1.dp)))
        }
    }
}

/**
 * 左滑露出一个操作按钮：拖动限制在 [-revealWidth, 0]，松手停在展开或收起；点操作后收起。
 */
@Composable
fun SwipeToRevealAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    revealWidth: Dp = 88.dp,
    backgroundColor: Color = Ting.low,
    contentShape: Dp = TingRadius.card,
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The offset is in pixels and is meant to stay in [-maxPx, 0]. It is remembered across
    // recompositions and is not reset when revealWidth changes.
    val offsetX = remember { Animatable(0f) }
    val maxPx = with(LocalDensity.current) { revealWidth.toPx() }
    val shape = RoundedCornerShape(contentShape)
    Box(modifier.clip(shape)) {
        Box(
            Modifier.matchParentSize().drawBehind { if (offsetX.value < 0f) drawRect(backgroundColor) },
            contentAlignment = Alignment.CenterEnd,
        ) {
            Box(
                Modifier.width(revealWidth).fillMaxHeight().clickable {
                    onClick()
                    // The action runs first, and then the row slides back to closed.
                    scope.launch { animateOffsetToZero(offsetX) }
                },
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = Color.White, fontSize = TingFont.subhead, fontWeight = FontWeight.SemiBold)
            }
        }
        Box(
            Modifier.offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .pointerInput(maxPx) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            scope.launch {
                                // Release past half the width to snap open; otherwise the row
                                // closes. For example, 88dp at density 3 gives maxPx 264, so a
                                // release beyond -132 opens the row.
                                if (offsetX.value < -maxPx / 2) offsetX.animateTo(-maxPx) else animateOffsetToZero(offsetX)
                            }
                        },
                    ) { _, delta -> scope.launch { snapOffsetBy(offsetX, delta, maxPx) } }
                },
        ) { content() }
    }
}

/** 文字 Tab：选中时主色加粗并带下划线。 */
@Composable
fun TabButton(text: String, selected: Boolean, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text, color = if (selected) Ting.text else Ting.text3, fontSize = TingFont.title3,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
        // An unselected tab keeps a transparent bar, so the tab height does not change when the
        // selection moves.
        Box(Modifier.padding(top = 4.dp).size(20.dp, 3.dp).background(if (selected) Ting.primary else Color.Transparent, CircleShape))
    }
}

/** 分节小标题。 */
@Composable
fun Module(title: String) {
    Text(title, Modifier.padding(vertical = 8.dp), color = Ting.text2, fontSize = TingFont.footnote, fontWeight = FontWeight.SemiBold)
}

/**
 * 课程页底部固定 Dock：标题、句序、状态行（按 [tint] 着色），播放时的进度与时间，下方一排按钮。
 */
@Composable
fun DockBar(
    modifier: Modifier = Modifier,
    title: String? = null,
    hint: String? = null,
    tint: Color? = null,
    num: String? = null,
    pos: Float? = null,
    time: String? = null,
    content: @Composable RowScope.() -> Unit,
) {
    Column(
        modifier.fillMaxWidth().background(Ting.surface).navigationBarsPadding()
            .padding(horizontal = TingSize.pageGutter, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The row appears if either title or num is set. A missing title becomes empty text that
        // still takes the weight, so num stays at the right edge.
        if (title != null || num != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title ?: "", Modifier.weight(1f), color = Ting.text, fontSize = TingFont.subhead, fontWeight = FontWeight.SemiBold)
                if (num != null) Text(num, color = Ting.text3, fontSize = TingFont.footnote)
            }
        }
        // tint colours only the hint line.
        if (hint != null) Text(hint, color = tint ?: Ting.text2, fontSize = TingFont.footnote)
        if (pos != null) {
            Box(Modifier.fillMaxWidth().height(4.dp).background(Ting.surface2, CircleShape)) {
                // Progress is clamped, so a value outside 0..1 cannot overflow or invert the bar.
                // For example, 1.3 draws a full bar and -0.2 draws an empty one.
                Box(Modifier.fillMaxWidth(pos.coerceIn(0f, 1f)).height(4.dp).background(Ting.primary, CircleShape))
            }
        }
        if (time != null) Text(time, color = Ting.text3, fontSize = TingFont.caption)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = content)
    }
}

/** Dock 里的一个按钮：四种样式；禁用时变淡且不可点；[loading] 时显示转圈但仍可点。 */
@Composable
fun DockButton(
    text: String = "",
    modifier: Modifier = Modifier,
    style: DockStyle = DockStyle.Normal,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    val (bg, fg) = when (style) {
        DockStyle.Normal -> Ting.surface2 to Ting.text
        DockStyle.Primary -> Ting.primary to Color.White
        DockStyle.Rec -> Ting.low to Color.White
        DockStyle.Next -> Ting.primaryDim to Ting.primaryInk
    }
    val shape = RoundedCornerShape(TingRadius.medium)
    Box(
        modifier.height(TingSize.primary).alpha(if (enabled) 1f else 0.4f).clip(shape).background(bg, shape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the spinner replaces the label entirely.
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = fg, strokeWidth = 2.dp)
        else Text(text, color = fg, fontSize = TingFont.footnote, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** 把一个按空白切出的英文词拆成前缀标点、词干与后缀标点。 */
private fun tokenParts(token: String): EnglishTokenParts {
    // For example, "(Hello," splits into "(", "Hello" and ",". A token with no letters or digits
    // puts everything into leading and leaves core and trailing empty.
    val leading = token.takeWhile { !it.isLetterOrDigit() }
    val rest = token.drop(leading.length)
    // Trailing is taken only from what remains after leading, so no character lands in both.
    val trailing = rest.takeLastWhile { !it.isLetterOrDigit() }
    return EnglishTokenParts(leading, rest.dropLast(trailing.length), trailing)
}

/**
 * 一句英文 + 中文：英文逐词可点（[onWordClick] 收到词干与整句），关键词加粗，
 * 当前句高亮，已录音的句子带标记。
 */
@Composable
fun SentenceCard(
    s: Sentence,
    highlight: Boolean = false,
    onWordClick: (String, String) -> Unit = { _, _ -> },
    practiceActive: Boolean = false,
    modifier: Modifier = Modifier,
    hasRecording: Boolean = false,
    showTranslation: Boolean = true,
) {
    // The keyword set is rebuilt only when the sentence changes, not on every recomposition.
    val keys = remember(s) { keywordWordSet(s.keyWords) }
    val shape = RoundedCornerShape(TingRadius.large)
    Column(
        modifier.fillMaxWidth()
            .background(if (highlight) Ting.primaryDim else Color.Transparent, shape)
            .then(if (practiceActive) Modifier.border(1.dp, Ting.primary, shape) else Modifier)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // Splitting is on single spaces only. Empty pieces from repeated spaces are dropped;
            // tabs and other whitespace stay inside tokens.
            s.en.split(' ').filter { it.isNotEmpty() }.forEach { token ->
                val parts = tokenParts(token)
                // The keyword lookup uses the normalized core, but the displayed and reported text
                // stays as written.
                val key = normalizeWord(parts.core) in keys
                Row {
                    if (parts.leading.isNotEmpty()) Text(parts.leading, color = Ting.text, fontSize = TingFont.title3)
                    // A punctuation-only token has no core, so it shows nothing clickable.
                    if (parts.core.isNotEmpty()) {
                        Text(
                            parts.core, Modifier.clickable { onWordClick(parts.core, s.en) },
                            color = if (key) Ting.primaryInk else Ting.text,
                            fontSize = TingFont.title3, fontWeight = if (key) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                    if (parts.trailing.isNotEmpty()) Text(parts.trailing, color = Ting.text, fontSize = TingFont.title3)
                }
            }
        }
        // A null translation shows nothing, even when showTranslation is true.
        if (showTranslation) s.cn?.let { Text(it, color = Ting.text2, fontSize = TingFont.callout) }
        if (hasRecording) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(6.dp).background(Ting.good, CircleShape))
                Spacer(Modifier.width(6.dp))
                Text("已录音", color = Ting.good, fontSize = TingFont.caption)
            }
        }
    }
}
