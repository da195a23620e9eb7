/*
 * Renders a vocabulary-book screen that loads saved words, filters them by lesson and by a search
 * text, orders them by update time, and deletes a word after a confirmation dialog. All state
 * lives in WordBookScreen. The lesson options and the filtered and sorted lists are recomputed
 * from allItems on every recomposition rather than stored. Loading is handed to loadWordBook
 * through the state holders, deletion calls ApiClient and then edits the local list, and one
 * AudioManager per screen tracks playback and is stopped when the screen leaves composition.
 * WordBookRow and WordBookSpeaker draw one entry and its speaker icon from the flags passed in.
 */
package com.talvitro.tingseek.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.audio.AudioManager
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.net.WordBookItem
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.TingRadius
import com.talvitro.tingseek.ui.theme.TingSize
import com.talvitro.tingseek.ui.theme.pageBackground
import kotlinx.coroutines.launch

/** 音频文件名：小写，并把 ’ / 空格 等转成下划线 */
internal fun wordBookVoiceFile(word: String): String {
    // Lowercases the trimmed word; the steps below then normalise it in order. Example: "Don’t
    // Stop/Go" becomes "don’t stop/go", then "don't stop_go", then "don't_stop_go", which the last
    // two steps leave unchanged. Input made only of symbols, such as "...", collapses to "_" and
    // then trims to an empty string.
    var s = word.trim().lowercase()
    // The typographic apostrophe is mapped to a plain one before the character filter, so it
    // survives as ' instead of becoming an underscore.
    s = s.replace('\u2019', '\'').replace('/', '_')
    s = s.replace("[\\s]+".toRegex(), "_")
    // Anything outside lowercase ASCII letters, digits, underscore and apostrophe becomes an
    // underscore. For example "well-known" becomes "well_known", and accented letters are replaced
    // too.
    s = s.replace("[^a-z0-9_']+".toRegex(), "_")
    // Collapses the underscore runs that earlier steps can create next to each other, then strips
    // leading and trailing underscores.
    s = s.replace("_+".toRegex(), "_").trim('_')
    return s
}

/** 自制课程显示“自制课程”，其余显示 Day N */
private fun wordBookSourceLabel(course: WordBookCourse): String {
    // Only the id prefix decides the label; the day value is ignored for custom lessons.
    if (course.id.startsWith("custom_")) {
        return "自制课程"
    }
    return "Day " + course.day
}

/**
 * Holds all screen state. Derives lesson options, the filtered list and the sorted list on each
 * recomposition, and switches the content area between loading, error, empty and list views.
 */
@Composable
fun WordBookScreen(onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Remembered so one player instance survives recomposition; the dispose effect below stops it.
    val audio = remember { AudioManager(context) }

    // Several values are kept as MutableState objects, not only as delegated vars, so the objects
    // themselves can be passed to loadWordBook and to the row content to be written there.
    val allItemsState = remember { mutableStateOf<List<WordBookItem>>(emptyList()) }
    var allItems by allItemsState
    var query by remember { mutableStateOf("") }
    val selectedLessonIdState = remember { mutableStateOf<String?>(null) }
    var selectedLessonId by selectedLessonIdState
    var newestFirst by remember { mutableStateOf(true) }
    val isLoadingState = remember { mutableStateOf(true) }
    val isLoading by isLoadingState
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    val loadError by loadErrorState
    var lessonMenuExpanded by remember { mutableStateOf(false) }
    val playingWordIdState = remember { mutableStateOf<Int?>(null) }
    var playingWordId by playingWordIdState
    val pendingDeleteState = remember { mutableStateOf<WordBookItem?>(null) }
    var pendingDelete by pendingDeleteState

    // The sort runs before distinctBy, and distinctBy keeps the first item per lesson, so the menu
    // is ordered by day and each lesson's day and title come from its lowest-day item.
    val lessonOptions = allItems
        .sortedBy { it.lessonDay }
        .distinctBy { it.lessonId }
        .map { WordBookCourse(it.lessonId, it.lessonDay, it.lessonTitle) }
    // The query is trimmed and lowercased once; each field is lowercased per item below, so
    // matching ignores case.
    val trimmed = query.trim().lowercase()
    // The lesson filter is checked first, so a search never shows words from another lesson while
    // one is selected.
    val filtered = allItems.filter { item ->
        if (selectedLessonId != null && item.lessonId != selectedLessonId) return@filter false
        // An empty or all-space query keeps every item that passed the lesson check.
        if (trimmed.isEmpty()) return@filter true
        // Word, phonetic and meaning are searched as substrings; a null phonetic or meaning counts
        // as no match rather than failing.
        item.word.lowercase().contains(trimmed) ||
            (item.phonetic?.lowercase()?.contains(trimmed) ?: false) ||
            (item.meaning?.lowercase()?.contains(trimmed) ?: false)
    }
    // The id tiebreak gives a stable order when two items share updatedAt, so rows do not swap
    // places between recompositions.
    val sorted =
        if (newestFirst) filtered.sortedWith(compareByDescending<WordBookItem> { it.updatedAt }.thenByDescending { it.id })
        else filtered.sortedWith(compareBy<WordBookItem> { it.updatedAt }.thenBy { it.id })

    // After a reload the chosen lesson may have no words left; loadWordBook drops the filter so
    // the list does not stay empty behind a stale selection.
    suspend fun load() = loadWordBook(isLoadingState, loadErrorState, allItemsState, selectedLessonIdState)

    // Removes the item locally only after the server reports success. A failed call or a response
    // with ok false leaves the list unchanged.
    fun delete(item: WordBookItem) {
        scope.launch {
            // runCatching turns a thrown network error into a failure result, so the coroutine
            // shows a toast instead of crashing.
            val result = runCatching { ApiClient.deleteWordBookItem(item.id) }
            val response = result.getOrNull()
            if (response != null && response.ok) {
                allItems = allItems.filterNot { it.id == item.id }
                // Stops playback only if the deleted word is the one playing, so a row that no
                // longer exists is not left marked as playing.
                if (playingWordId == item.id) {
                    audio.stopAll()
                    playingWordId = null
                }
                // If the last word of the selected lesson was just removed, the filter is cleared
                // so the list does not show the empty-lesson message.
                selectedLessonId?.let { if (allItems.none { s -> s.lessonId == it }) selectedLessonId = null }
                Toaster.show("已从生词本删除")
            } else {
                // Shows the exception message when there was one; otherwise, as with ok false and
                // no exception, it falls back to the fixed retry text.
                Toaster.show(result.exceptionOrNull()?.message ?: "删除失败，请稍后重试")
            }
        }
    }

    // Keyed on Unit, so the load runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) { load() }
    // Stops any audio when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { audio.stopAll() } }
    // Back returns to the first tab.
    BackHandler { onClose() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .pageBackground(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = TingSize.pageGutter)
                .padding(top = 8.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // ===== 搜索框 =====
            BasicTextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                textStyle = TextStyle(color = Ting.text, fontSize = TingFont.subhead),
                cursorBrush = SolidColor(Ting.primary),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TingSize.control)
                    .background(Ting.surface, RoundedCornerShape(TingRadius.medium))
                    .padding(horizontal = 14.dp),
                decorationBox = { inner ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Image(
                            painter = painterResource(com.talvitro.tingseek.R.drawable.ic_search),
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            colorFilter = ColorFilter.tint(Ting.text3),
                        )
                        // The placeholder and the input share one weighted box. The placeholder is
                        // drawn first and only while the query is empty, so typed text replaces
                        // it.
                        Box(modifier = Modifier.weight(1f)) {
                            if (query.isEmpty()) {
                                Text("搜索单词 / 释义", color = Ting.text3, fontSize = TingFont.subhead)
                            }
                            inner()
                        }
                    }
                },
            )

            // ===== 列表头 =====
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Box {
                    Row(
                        modifier = Modifier
                            .height(TingSize.primary)
                            .clickable { lessonMenuExpanded = true },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Shows the selected lesson's label. If the selected id is null or not
                        // among the current options, it shows 全部课程.
                        Text(
                            lessonOptions.firstOrNull { it.id == selectedLessonId }?.let { wordBookSourceLabel(it) }
                                ?: "全部课程",
                            color = Ting.text,
                            fontSize = TingFont.callout,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Image(
                            painter = painterResource(com.talvitro.tingseek.R.drawable.ic_chevron_down),
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            colorFilter = ColorFilter.tint(Ting.text),
                        )
                    }
                    DropdownMenu(
                        expanded = lessonMenuExpanded,
                        onDismissRequest = { lessonMenuExpanded = false },
                    ) {
                        DropdownMenuItem(
                            text = { Text("全部课程") },
                            onClick = {
                                selectedLessonId = null
                                lessonMenuExpanded = false
                            },
                        )
                        // Each entry prints the label, then the title with any leading "Day N · "
                        // removed, so the day is not repeated. Example: day 3 with title "Day 3 ·
                        // Coffee" shows "Day 3 · Coffee", not "Day 3 · Day 3 · Coffee".
                        lessonOptions.forEach { course ->
                            DropdownMenuItem(
                                text = {
                                    Text("${wordBookSourceLabel(course)} · ${Regex("^Day \\d+ · ").replace(course.title, "")}")
                                },
                                onClick = {
                                    selectedLessonId = course.id
                                    lessonMenuExpanded = false
                                },
                            )
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                // Counts the filtered and sorted list, so the number follows the lesson filter and
                // the search.
                Text("共 ${sorted.size} 词", color = Ting.text2, fontSize = TingFont.footnote)
                // Tapping flips newestFirst, which changes the sort direction of both the update
                // time and the id tiebreak.
                Row(
                    modifier = Modifier
                        .height(TingSize.primary)
                        .clickable { newestFirst = !newestFirst }
                        .padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The content description states the current order and what a tap will switch
                    // to.
                    Image(
                        painter = painterResource(com.talvitro.tingseek.R.drawable.ic_sort_arrows),
                        contentDescription = if (newestFirst) "当前按最新排序，点击切换为最早" else "当前按最早排序，点击切换为最新",
                        modifier = Modifier.size(12.dp),
                        colorFilter = ColorFilter.tint(Ting.text),
                    )
                    Text(
                        if (newestFirst) "最新" else "最早",
                        color = Ting.text,
                        fontSize = TingFont.callout,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // ===== 内容 =====
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Branch order matters: loading wins over a previous error, and an error wins over an
            // empty list, so a failed load is never shown as "no words".
            when {
                isLoading -> PageLoadingView()
                loadError != null -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(loadError ?: "加载失败", color = Ting.text2, fontSize = TingFont.footnote)
                    Box(
                        modifier = Modifier
                            .height(40.dp)
                            .background(Ting.surface2, RoundedCornerShape(TingRadius.small))
                            .clickable { scope.launch { load() } }
                            .padding(horizontal = 18.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("重新加载", color = Ting.text, fontWeight = FontWeight.SemiBold, fontSize = TingFont.callout)
                    }
                }
                sorted.isEmpty() -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Picks the empty message by cause: no saved words at all, then no search
                    // match, otherwise the selected lesson has nothing.
                    Text(
                        when {
                            allItems.isEmpty() -> "还没有加入生词"
                            trimmed.isNotEmpty() -> "没有匹配的单词"
                            else -> "该课程还没有加入生词"
                        },
                        color = Ting.text2,
                        fontSize = TingFont.footnote,
                    )
                    // The hint on how to add words appears only when the book is completely empty,
                    // not when a filter hides everything.
                    if (allItems.isEmpty()) {
                        Text("学习时点句中的单词即可加入", color = Ting.text3, fontSize = TingFont.footnote)
                    }
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                ) {
                    // Keying by id keeps each row's gesture and animation state attached to the
                    // same word when sorting or deleting. A row swiped left offers 删除.
                    items(sorted.size, key = ListItemKey({ it.id }, sorted), contentType = ListItemContentType(NullContentType, sorted)) { i ->
                        WordBookItemContent(sorted, pendingDeleteState, audio, playingWordIdState)(this, i)
                    }
                }
            }
        }
    }

    // The dialog appears whenever pendingDelete holds an item. Dismissing it or tapping cancel
    // only clears that state.
    pendingDelete?.let { item ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    delete(item)
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("取消") }
            },
            title = { Text("删除生词") },
            text = { Text("删除“${item.word}”后，可在课程单词卡中重新加入。") },
        )
    }
}

/** 单词行 */
@Composable
internal fun WordBookRow(
    item: WordBookItem,
    isPlaying: Boolean,
    onPlay: () -> Unit,
) {
    // The whole card is one click target that calls onPlay; the speaker circle has no handler of
    // its own.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Ting.surface, RoundedCornerShape(TingRadius.card))
            .clickable(onClick = onPlay)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // alignByBaseline on both texts lines up the large word and the smaller phonetic
                // on their baselines despite the different font sizes.
                Text(
                    item.word,
                    modifier = Modifier.alignByBaseline(),
                    color = Ting.text,
                    fontWeight = FontWeight.Bold,
                    fontSize = TingFont.title3,
                )
                // A null or empty phonetic leaves out its Text entirely, so no gap is left beside
                // the word.
                item.phonetic.takeIf { !it.isNullOrEmpty() }?.let {
                    Text(
                        it,
                        modifier = Modifier.alignByBaseline(),
                        color = Ting.text3,
                        fontSize = TingFont.footnote,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Null or empty meanings show 暂无释义; long meanings are cut to two lines with an
            // ellipsis.
            Text(
                item.meaning.takeIf { !it.isNullOrEmpty() } ?: "暂无释义",
                color = Ting.text2,
                fontSize = TingFont.callout,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The circle's background switches to the primary dim colour while this row's word is
        // playing.
        Box(
            modifier = Modifier
                .size(TingSize.primary)
                .background(
                    if (isPlaying) Ting.primaryDim else Ting.surface2,
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            WordBookSpeaker(isPlaying = isPlaying)
        }
    }
}

@Composable
private fun WordBookSpeaker(isPlaying: Boolean) {
    // The idle icon returns early, so the infinite transition below only exists while playing and
    // is dropped when playback stops.
    if (!isPlaying) {
        Image(
            painter = painterResource(com.talvitro.tingseek.R.drawable.speaker),
            contentDescription = "播放发音",
            modifier = Modifier.size(17.dp),
            colorFilter = ColorFilter.tint(Ting.text2),
        )
        return
    }
    val transition = rememberInfiniteTransition(label = "wordBookSpeaker")
    // The scale swings between 0.9 and 1.12 over 420 ms each way, reversing, which gives the
    // pulsing wave.
    val amount by transition.animateFloat(
        initialValue = 0.9f,
        targetValue = 1.12f,
        animationSpec = infiniteRepeatable(
            animation = tween(420),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "wordBookSpeakerWave",
    )
    // graphicsLayer comes before size, so the scaling is visual only and does not change the
    // icon's 17 dp layout size.
    Image(
        painter = painterResource(com.talvitro.tingseek.R.drawable.speaker),
        contentDescription = "正在播放发音",
        modifier = Modifier
            .graphicsLayer {
                scaleX = amount
                scaleY = amount
                // Alpha follows the scale. At 0.9 it is 0.9 - 0.9 + 0.72 = 0.72, and at 1.12 it is
                // 1.12 - 0.9 + 0.72 = 0.94, so the icon brightens as it grows.
                alpha = amount - 0.9f + 0.72f
            }
            .size(17.dp),
        colorFilter = ColorFilter.tint(Ting.primaryInk),
    )
}
