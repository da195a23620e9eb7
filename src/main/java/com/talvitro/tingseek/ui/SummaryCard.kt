/*
 * Renders a lesson's finish summary as a card. A null summary renders nothing. When there is no
 * overall score, or it is stale, a single tappable prompt row calls onGoAssess. Otherwise a panel
 * shows the overall score with a comparison against best, four dimension scores in a two-by-two
 * grid, and a line with the assessed sentence count and elapsed study minutes. The minutes come
 * from startedAt and the wall clock, refreshed by a one-minute tick.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import kotlinx.coroutines.delay

@Composable
internal fun SummaryCard(sm: FinishSummary?, best: Int?, startedAt: Long, onGoAssess: () -> Unit) {
    if (sm == null) return
    val ov = sm.overall
    // 没有整段成绩或成绩已过期时，只显示一条去测评的入口
    if (ov == null || sm.overallStale) {
        val stale = sm.overallStale
        // Clip and background use the same 14dp shape, so the click ripple stays inside the
        // rounded corners.
        Row(Modifier.fillMaxWidth().padding(top = 12.dp).clip(RoundedCornerShape(14.dp))
            .background(Ting.surface, RoundedCornerShape(14.dp))
            .clickable(onClick = onGoAssess).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (stale) "录音已更新 · 重新测评后查看新成绩" else "本课还没有测评记录 · 去「整段」测一次",
                Modifier.weight(1f),
                color = if (stale) Ting.highlight else Ting.text2, fontSize = TingFont.footnote
            )
            ChevronRight()
        }
        return
    }
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp)
            .background(Ting.surface, RoundedCornerShape(14.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 左：大总分
            Column(Modifier.width(92.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("${ov.overall}", color = scoreColor(ov.overall), fontSize = TingFont.display, fontWeight = FontWeight.Black)
                Text("整段得分", color = Ting.text3, fontSize = TingFont.micro)
                // When best is above the current score, the gap is shown: best 92 and overall 85
                // shows 7. When best is null or not above the current score (including equal), the
                // current score is labeled as the lesson best.
                if (best != null && best > ov.overall) {
                    Text("较最高分 -${best - ov.overall}", color = Ting.text3, fontSize = TingFont.micro)
                } else {
                    Text("本课最高分", color = Ting.highlight, fontSize = TingFont.micro)
                }
            }
            // 右：四个维度分，两两一行
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each row holds two name-score pairs, and each pair gets weight 1f, so the two
                // columns split the width equally.
                for (row in listOf(listOf("准确" to ov.accuracy, "流利" to ov.fluency), listOf("完整" to ov.integrity, "标准" to ov.standard))) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        for ((name, v) in row) {
                            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(name, color = Ting.text2, fontSize = TingFont.footnote)
                                Text("$v", color = scoreColor(v), fontSize = TingFont.footnote, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
        // 从 startedAt 累算的学习时长。每分钟跳一次，不然长时间挂着不动。
        var minTick by remember { mutableStateOf(0) }
        // Keyed on Unit, the loop starts once and runs until the panel leaves composition. The
        // prompt branch returns early and never starts it. Each increment invalidates the
        // remembered minutes below.
        LaunchedEffect(Unit) { while (true) { delay(60_000L); minTick++ } }
        // Recomputed only when minTick changes, so the figure can lag real time by up to a minute.
        // Integer division truncates: 150,000 ms elapsed gives 2. A startedAt later than now is
        // clamped to 0.
        val studyMinutes = remember(minTick) { ((System.currentTimeMillis() - startedAt) / 60_000).toInt().coerceAtLeast(0) }
        Text(
            "已测 ${sm.assessedCount}/${sm.total} 句 · 目前已学 $studyMinutes 分钟",
            color = Ting.text2, fontSize = TingFont.footnote
        )
    }
}
