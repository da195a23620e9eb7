/*
 * Builds the home screen from an `AppState`, reading the state on each recomposition and handing
 * every navigation choice back to the caller through the `onOpen…` callbacks. `HomeScreen` lays
 * out one scrolling column: a membership tag and profile button, the study bar, a press-to-reveal
 * quote, a hero card for the next lesson, the ear-training entry, then every lesson sorted by day,
 * followed by a placeholder for the day after the last one. The private composables below each
 * draw one of these parts from plain values passed down. `QuoteLine` is the only part with local
 * state, an animation driven by press gestures.
 */
package com.talvitro.tingseek.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitro.tingseek.R
import com.talvitro.tingseek.net.LessonSummary
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.TingRadius
import com.talvitro.tingseek.ui.theme.TingSize
import java.util.Calendar
import java.util.TimeZone

@Composable
fun HomeScreen(
    app: AppState,
    onOpenLesson: (String) -> Unit,
    onOpenEarTraining: () -> Unit,
    onOpenMy: () -> Unit,
    onOpenHelp: () -> Unit,
) {
    val scrollState = rememberScrollState()
    // Sorting by `day` fixes the row order on screen; `unlockedCount` is counted from this same
    // list.
    val lessons = app.lessons.sortedBy { it.day }
    // One count feeds both the ear-training subtitle and the section heading, so the two always
    // agree; for example, 7 lessons with 3 unlocked shows "3" in both places.
    val unlockedCount = lessons.count { app.isUnlocked(it) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = TingSize.pageGutter)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The membership tag is drawn only when `me` is present; otherwise the spacer still
            // pushes the profile button to the right edge.
            app.me?.let { me ->
                val low = (me.daysLeft ?: Int.MAX_VALUE) <= 1
                // Branch order matters: null is tested first, so the `!!` below runs only on a
                // non-null value; daysLeft=5 gives "有效期剩 5 天", while 0 or below gives the prompt
                // to subscribe.
                val tag = when {
                    me.daysLeft == null -> "终身会员"
                    me.daysLeft!! > 0 -> "有效期剩 ${me.daysLeft} 天"
                    else -> "去开通会员"
                }
                Box(
                    modifier = Modifier
                        .height(TingSize.control)
                        .background(if (low) Ting.low else Ting.surface, CircleShape)
                        .clickable(onClick = onOpenHelp)
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = tag,
                        color = if (low) Color.White else Ting.text2,
                        fontSize = TingFont.footnote,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .size(TingSize.control)
                    .background(Ting.surface, CircleShape)
                    .clickable(onClick = onOpenMy),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_person),
                    contentDescription = "我的",
                    modifier = Modifier.size(17.dp),
                    colorFilter = ColorFilter.tint(Ting.text2),
                )
            }
        }

        StudyLevelBar(minutes = app.todayMins, totalMinutes = app.totalMins)

        // "..." fills both lines while the quote is still null.
        QuoteLine(
            en = app.quote?.en ?: "...",
            cn = app.quote?.cn ?: "...",
        )

        // The hero card appears only when there is a next lesson.
        app.nextLesson?.let { next ->
            HeroCard(summary = next, onClick = { onOpenLesson(next.id) })
        }

        EarTrainingRow(unlockedCount = unlockedCount, onClick = onOpenEarTraining)

        Column(modifier = Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionHeading(title = "全部课程", sub = "已解锁 $unlockedCount 课")
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                lessons.forEach { lesson ->
                    LessonRow(
                        lesson = lesson,
                        done = app.isDone(lesson),
                        unlocked = app.isUnlocked(lesson),
                        isCurrent = app.nextLesson?.id == lesson.id && !app.isDone(lesson),
                        bestScore = app.highScores[lesson.id],
                        onClick = { if (app.isUnlocked(lesson)) onOpenLesson(lesson.id) },
                    )
                }
                // The placeholder shows the day after the highest day, e.g. days 1–5 give day 6;
                // an empty list gives no placeholder.
                lessons.maxOfOrNull { it.day }?.let { lastDay ->
                    UpcomingLessonRow(
                        day = lastDay + 1,
                        dateText = tomorrowInBeijing(),
                    )
                }
            }
        }
    }
}

@Composable
private fun HeroCard(summary: LessonSummary, onClick: () -> Unit) {
    // Strips a leading "Day <digits> · " prefix, so "Day 12 · 问路" becomes "问路"; titles without
    // that exact prefix pass through unchanged.
    val scoreCn = summary.title.replace(Regex("^Day \\d+ · "), "")
    val title = summary.titleEn ?: scoreCn
    // With an English title, the subtitle is the Chinese title plus " · category" when the
    // category is non-empty. Without one, it is the category alone, or empty when the category is
    // null.
    val subtitle = buildString {
        if (summary.titleEn != null) {
            append(scoreCn)
            if (!summary.category.isNullOrEmpty()) append(" · ").append(summary.category)
        } else {
            summary.category?.let { append(it) }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Ting.surface, RoundedCornerShape(TingRadius.card))
            .clickable(onClick = onClick)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // `cornerRadius = true` is passed to `TingChip`, which is not shown.
        TingChip(text = "DAY ${summary.day} · 今日课程", cornerRadius = true)
        Text(
            text = title,
            color = Ting.text,
            fontSize = TingFont.title2,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = subtitle,
            color = Ting.text2,
            fontSize = TingFont.callout,
        )
        // The "开始学习" pill has no click handler of its own; taps reach the card's `clickable` on
        // the enclosing column.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Box(
                modifier = Modifier
                    .height(TingSize.primaryTall)
                    .background(Ting.primary, CircleShape)
                    .padding(horizontal = 24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "开始学习",
                    color = Color.White,
                    fontSize = TingFont.subhead,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

@Composable
private fun EarTrainingRow(unlockedCount: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Ting.surface, RoundedCornerShape(TingRadius.card))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(
            modifier = Modifier
                .size(TingSize.control)
                .background(Ting.surface2, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_headphones),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                colorFilter = ColorFilter.tint(Ting.text),
            )
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = "泡耳朵",
                color = Ting.text,
                fontSize = TingFont.subhead,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "连续播放已解锁的 $unlockedCount 课 · 原生／精读",
                color = Ting.text2,
                fontSize = TingFont.footnote,
            )
        }
        ChevronRight()
    }
}

@Composable
private fun QuoteLine(en: String, cn: String) {
    // `pressed` is written only by the gesture handler below. `pressAnim` (0–1) drives the
    // crossfade between the two lines, and `wipeAnim` (0–1) sets where the full-color part of the
    // CN line ends.
    var pressed by remember { mutableStateOf(false) }
    val pressAnim = remember { Animatable(0f) }
    val wipeAnim = remember { Animatable(0f) }

    // Pressing swaps EN for CN; on release the CN line is wiped in, then EN fades back.
    LaunchedEffect(pressed) {
        // Because `pressed` is the key, every change cancels the running coroutine and starts a
        // new one. Pressing again mid-wipe therefore stops the wipe and starts the press branch
        // over.
        if (pressed) {
            // Resetting the wipe to 0 keeps the CN line entirely dim while it is held, so the
            // sweep starts from the left edge on each release.
            wipeAnim.snapTo(0f)
            pressAnim.animateTo(1f, tween(150, easing = FastOutSlowInEasing))
        } else if (pressAnim.value > 0f) {
            wipeAnim.animateTo(1f, tween(1000, easing = LinearEasing))
            pressAnim.animateTo(0f, tween(150, easing = FastOutSlowInEasing))
        }
    }

    val t = pressAnim.value
    // The two alphas split `t` into halves so the lines never overlap. At t=0.25 EN is at 0.5 and
    // CN at 0; at t=0.75 EN is at 0 and CN at 0.5.
    val enAlpha = (1f - t * 2f).coerceIn(0f, 1f)
    val cnAlpha = ((t - 0.5f) * 2f).coerceIn(0f, 1f)
    val wipe = wipeAnim.value
    val annotated = buildAnnotatedString {
        append(en)
        append(' ')
        // The id "pressIcon" must match the key in `inline` below, or no icon is drawn; "[按住]" is
        // the alternate text for the placeholder.
        appendInlineContent("pressIcon", "[按住]")
    }
    val inline = mapOf(
        "pressIcon" to InlineTextContent(
            Placeholder(
                width = 16.sp,
                height = 16.sp,
                placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
            ),
        ) {
            Image(
                painter = painterResource(R.drawable.ic_press),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                colorFilter = ColorFilter.tint(Ting.text3.copy(alpha = enAlpha)),
            )
        },
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .pointerInput(Unit) {
                detectTapGestures(
                    onPress = {
                        pressed = true
                        tryAwaitRelease()
                        pressed = false
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Both lines sit in the same centered `Box`, stacked on top of each other; only their
        // alphas decide which one shows.
        Text(
            text = annotated,
            // Hidden from accessibility while pressed, when the CN line is the one shown.
            modifier = if (pressed) Modifier.clearAndSetSemantics {} else Modifier,
            color = Ting.text.copy(alpha = enAlpha),
            fontSize = TingFont.subhead,
            textAlign = TextAlign.Center,
            inlineContent = inline,
        )
        // `dim` is the color of the part of the CN line the wipe has not reached yet.
        val dim = Ting.text.copy(alpha = 0.35f)
        Text(
            text = cn,
            // Hidden from accessibility unless pressed, so only one line is read at a time.
            modifier = if (pressed) Modifier else Modifier.clearAndSetSemantics {},
            fontSize = TingFont.subhead,
            textAlign = TextAlign.Center,
            style = TextStyle(
                brush = Brush.horizontalGradient(
                    0f to Ting.text,
                    wipe to Ting.text,
                    wipe to dim,
                    1f to dim,
                ),
                alpha = cnAlpha,
            ),
        )
    }
}

/** Tomorrow's date in Beijing time, formatted as month and day. */
private fun tomorrowInBeijing(): String {
    val tz = TimeZone.getTimeZone("Asia/Shanghai")
    // Adding one to `DAY_OF_MONTH` rolls over months and years, e.g. Dec 31 gives 1月1日; the
    // current time comes from the device clock.
    val cal = Calendar.getInstance(tz).apply { add(Calendar.DAY_OF_MONTH, 1) }
    // `Calendar.MONTH` counts from 0, so the +1 gives the calendar month number.
    val month = cal.get(Calendar.MONTH) + 1
    return "${month}月${cal.get(Calendar.DAY_OF_MONTH)}日"
}

@Composable
private fun UpcomingLessonRow(day: Int, dateText: String) {
    // Unlike the other cards, this row has no click handler, and it uses only `text3` colors to
    // look inactive.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Ting.surface, RoundedCornerShape(TingRadius.card))
            .padding(14.dp)
            .heightIn(min = TingSize.primary),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        CourseDayBadge(day = day, fg = Ting.text3)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = "该课程正在紧张研发中",
                color = Ting.text3,
                fontSize = TingFont.subhead,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "预计${dateText}晚些时候上新",
                color = Ting.text3,
                fontSize = TingFont.footnote,
            )
        }
    }
}

@Composable
private fun LessonRow(
    lesson: LessonSummary,
    done: Boolean,
    unlocked: Boolean,
    isCurrent: Boolean,
    bestScore: Int?,
    onClick: () -> Unit,
) {
    // The title is cleaned the same way as in `HeroCard`, but the subtitle never appends the
    // category. It falls back to an empty string when both `titleEn` and `category` are null.
    val scoreCn = lesson.title.replace(Regex("^Day \\d+ · "), "")
    val title = lesson.titleEn ?: scoreCn
    val subtitle = if (lesson.titleEn != null) scoreCn else (lesson.category ?: "")

    CourseCard(
        onClick = onClick,
        current = isCurrent,
        elevation = 3.dp,
        leading = {
            when {
                isCurrent -> CourseDayBadge(day = lesson.day, fg = Color.White, bg = Ting.primary)
                done -> CourseDayBadge(day = lesson.day, fg = Ting.primaryInk, outlined = true)
                unlocked -> CourseDayBadge(day = lesson.day, fg = Ting.text2)
                else -> CourseDayBadge(day = lesson.day, fg = Ting.text3)
            }
        },
        content = {
            androidx.compose.foundation.layout.Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = if (unlocked) Ting.text else Ting.text3,
                    fontSize = TingFont.subhead,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (isCurrent) TingChip(text = "今日", outlined = true)
            }
            Text(
                text = subtitle,
                color = Ting.text2,
                fontSize = TingFont.footnote,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        },
        trailing = {
            if (unlocked) {
                CourseScoreBadge(score = bestScore)
            } else {
                Text(
                    text = "未解锁",
                    modifier = Modifier.width(48.dp),
                    color = Ting.text3,
                    fontSize = TingFont.footnote,
                    textAlign = TextAlign.End,
                )
            }
        },
    )
}
