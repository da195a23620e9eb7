/*
 * Draws one row of a lazy playlist for the lesson at index i, shown as a day badge, a title and an
 * optional subtitle. The class holds the lesson list, the model and a pick callback, and invoke is
 * called once per item inside a lazy list scope. The row is highlighted when i equals
 * model.currentIdx. Tapping it passes i back through onPick.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talvitro.tingseek.net.LessonSummary
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont

/**
 * 播放列表项内容
 */
class PlaylistItemContent(
    private val items: List<LessonSummary>,
    private val model: EarTrainingModel,
    private val onPick: (Int) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // i must be a valid index into items, or the lookup throws.
        val it = items[i]
        // Strips a leading "Day N · " prefix, so "Day 3 · 问候" becomes "问候"; other titles stay
        // unchanged.
        val zh = it.title.replace(Regex("^Day \\d+ · "), "")
        val title = it.titleEn ?: zh
        // With an English title, the cleaned Chinese title moves to the second line; otherwise the
        // category is used, and a null category gives "", which hides the subtitle.
        val sub = if (it.titleEn != null) zh else (it.category ?: "")
        val selected = i == model.currentIdx
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(if (selected) Ting.primaryDim else Color.Transparent)
                .clickable { onPick(i) }.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(32.dp).background(Ting.surface2, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Lesson ids starting with "custom_" get a fixed label; any other lesson shows its
                // day, e.g. day 5 gives "D5".
                Text(
                    if (it.id.startsWith("custom_")) "自制" else "D${it.day}",
                    color = if (selected) Ting.highlight else Ting.text,
                    fontSize = TingFont.footnote, fontWeight = FontWeight.Black,
                )
            }
            // weight(1f) gives the text column the row width left after the 32dp badge and the
            // 10dp spacing.
            Column(Modifier.weight(1f)) {
                Text(
                    title, color = if (selected) Ting.primary else Ting.text,
                    fontSize = TingFont.callout, fontWeight = FontWeight.SemiBold,
                )
                if (sub.isNotEmpty()) Text(
                    sub, color = Ting.text2, fontSize = TingFont.footnote,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}
