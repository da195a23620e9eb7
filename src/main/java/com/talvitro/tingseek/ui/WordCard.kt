/*
 * Shows a modal word card over a dimmed scrim with a word's phonetic, its general and in-sentence
 * meanings, a pronunciation button and a word-book toggle. On entering composition, two coroutines
 * run side by side: one asks the server whether the word is already saved, the other fills the
 * meanings, either straight from a lesson entry or from a server explanation request. All card
 * state is keyed on the word, so showing a different word starts from fresh defaults. The
 * word-book toggle hands several of these state holders to toggleWordBook, which runs in the
 * composable's coroutine scope.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.R
import com.talvitro.tingseek.audio.AudioManager
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.net.WordEntry
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.TingRadius
import com.talvitro.tingseek.ui.theme.TingSize
import kotlinx.coroutines.launch

// Normalizes a word into the file name of its pronunciation clip.
private fun wordVoiceFile(w: String, lessonEntry: WordEntry?): String {
    // Each step feeds the next, e.g. "  Don’t Stop/Go " becomes "don't stop/go", then "don't
    // stop_go", then "don't_stop_go"; runs of disallowed characters and repeated underscores
    // collapse to one underscore, and edge underscores are stripped.
    var name = w.trim().lowercase()
        .replace('’', '\'')
        .replace('/', '_')
        .replace(Regex("\\s+"), "_")
        .replace(Regex("[^a-z0-9_']+"), "_")
        .replace(Regex("_+"), "_")
        .trim('_')
    return name
}

@Composable
fun WordCard(
    word: String, sentence: String, lessonId: String?,
    lessonEntry: WordEntry?,
    audio: AudioManager, onClose: () -> Unit
) {
    // Seeded from the lesson entry's phonetic so it shows before any network reply, and later
    // replaced only by a non-empty server value.
    val phoneticState = remember(word) { mutableStateOf(lessonEntry?.phonetic.orEmpty()) }
    var phonetic by phoneticState
    val generalState = remember(word) { mutableStateOf("") }
    var generalMeaning by generalState
    var contextualMeaning by remember(word) { mutableStateOf("") }
    var contextExplanation by remember(word) { mutableStateOf("") }
    val loadingState = remember(word) { mutableStateOf(true) }
    var loading by loadingState
    var wordBookLoading by remember(word) { mutableStateOf(true) }
    // Busy, saved, loading, item id, general meaning and phonetic are kept as MutableState objects
    // rather than only delegated values, because the holders themselves are passed to
    // toggleWordBook.
    val busyState = remember(word) { mutableStateOf(false) }
    // Read-only here; this composable never assigns it, and only busyState's holder is handed on.
    val wordBookBusy by busyState
    val savedState = remember(word) { mutableStateOf(false) }
    var inWordBook by savedState
    val itemIdState = remember(word) { mutableStateOf<Int?>(null) }
    var wordBookItemId by itemIdState
    val scope = rememberCoroutineScope()

    // Keyed on word alone, so changing only the sentence does not refetch the saved status.
    LaunchedEffect(word) {
        wordBookLoading = true
        // A failed status call yields null and is ignored, so the card simply shows the word as
        // not saved; the loading flag is cleared either way, which enables the toggle.
        runCatching { ApiClient.wordBookStatus(word) }.getOrNull()?.let {
            if (it.saved) {
                inWordBook = true
                wordBookItemId = it.item?.id
            }
        }
        wordBookLoading = false
    }
    LaunchedEffect(word, sentence) {
        // A lesson entry counts as authoritative: its meaning is used as-is and no explanation
        // request is made, so contextual fields stay empty.
        if (lessonEntry != null) {
            generalMeaning = lessonEntry.meaning.orEmpty()
            loading = false
            return@LaunchedEffect
        }
        try {
            val r = ApiClient.explainWord(word, sentence, lessonId, lessonEntry?.meaning.orEmpty(), lessonEntry?.phonetic.orEmpty())
            // An empty phonetic from the server keeps the existing one instead of blanking it.
            r.phonetic?.let { if (it.isNotEmpty()) phonetic = it }
            generalMeaning = r.generalMeaning ?: lessonEntry?.meaning.orEmpty()
            contextualMeaning = r.contextualMeaning ?: ""
            contextExplanation = r.contextExplanation ?: ""
        } catch (e: Exception) {
            // On failure, a lesson meaning is preferred; without one the text reads "Meaning
            // lookup failed:" plus the exception message, or "please try again later" when there
            // is none.
            generalMeaning = lessonEntry?.meaning ?: ("释义查询失败：" + (e.message ?: "请稍后重试"))
        }
        // Runs after both success and caught failure, so the placeholder always gives way to
        // results or the error text.
        loading = false
    }
    // Full-screen scrim; tapping anywhere outside the card closes it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // The empty click handler with no indication absorbs taps on the card so they do not fall
        // through to the scrim's onClose.
        Box(
            modifier = Modifier.padding(horizontal = 32.dp)
                .widthIn(max = 340.dp)
                .fillMaxWidth()
                .background(Ting.surface, RoundedCornerShape(TingRadius.card))
                .clickable(interactionSource = null, indication = null) {},
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(word, color = Ting.text, fontSize = TingFont.title, fontWeight = FontWeight.Black)
                if (phonetic.isNotEmpty()) {
                    Text(phonetic, color = Ting.text2, fontSize = TingFont.footnote, modifier = Modifier.padding(top = 12.dp))
                }
                Row(
                    modifier = Modifier.padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .height(TingSize.control)
                            .background(Ting.surface2, RoundedCornerShape(50))
                            .clickable {
                                // Builds a path such as "/wordvoice/don't.mp3"; if absoluteUrl
                                // returns null nothing plays.
                                ApiClient.absoluteUrl("/wordvoice/${wordVoiceFile(word, lessonEntry)}.mp3")?.let { audio.playOneShot(it, true) }
                            }
                            .padding(horizontal = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Image(painter = painterResource(R.drawable.speaker), contentDescription = null, modifier = Modifier.size(18.dp), colorFilter = ColorFilter.tint(Ting.text))
                            Text("听发音", color = Ting.text, fontSize = TingFont.callout, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    Box(
                        modifier = Modifier
                            .height(TingSize.control)
                            .background(
                                if (inWordBook) Ting.goodSoft else Ting.surface2,
                                RoundedCornerShape(50),
                            )
                            .clickable(enabled = !wordBookLoading && !wordBookBusy) {
                                scope.launch {
                                    toggleWordBook(lessonId, lessonEntry, busyState, savedState, loadingState, itemIdState, generalState, word, phoneticState)
                                }
                            }
                            .padding(horizontal = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Image(
                                painter = painterResource(if (inWordBook) R.drawable.selected else R.drawable.add),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                colorFilter = ColorFilter.tint(if (inWordBook) Ting.good else Ting.text),
                            )
                            Text(
                                if (inWordBook) "已加入" else "加入生词本",
                                color = if (inWordBook) Ting.good else Ting.text,
                                fontSize = TingFont.callout,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
                // The context line is shown only when a sentence was given; its label reads
                // "Context:".
                if (sentence.isNotEmpty()) {
                    Text(
                        "语境：$sentence",
                        color = Ting.text3,
                        fontSize = TingFont.footnote,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp)
                            .background(Ting.surface2, RoundedCornerShape(TingRadius.small))
                            .padding(10.dp),
                    )
                }
                // Meanings scroll inside a box capped at 260dp so long explanations do not push
                // the card off screen.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 260.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(top = 12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (loading) {
                        Text("正在查询释义…", color = Ting.text2, fontSize = TingFont.footnote)
                    } else {
                        if (generalMeaning.isNotEmpty()) MeaningSection("通用释义", generalMeaning, null)
                        // The in-sentence section appears when either the contextual meaning or
                        // its explanation exists; with only an explanation, the body shows "(no
                        // contextual meaning)".
                        if (contextualMeaning.isNotEmpty() || contextExplanation.isNotEmpty()) {
                            MeaningSection("本句里的意思", contextualMeaning.ifEmpty { "（暂无语境释义）" }, contextExplanation.ifEmpty { null })
                        }
                        // Checks general and contextual meanings only, so with an explanation but
                        // neither meaning, the "(no meaning)" note appears below that section.
                        if (generalMeaning.isEmpty() && contextualMeaning.isEmpty()) {
                            Text("（暂无释义）", color = Ting.text2, fontSize = TingFont.footnote)
                        }
                    }
                }
            }
            // Placed inside the card box, not the swallowing column, so its tap reaches onClose;
            // aligned over the top-right corner of the card.
            Box(
                modifier = Modifier.align(Alignment.TopEnd).size(TingSize.primary).clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                Text("✕", color = Ting.text3, fontSize = TingFont.footnote, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Stacks a small bold title, the main body and, when given, a secondary explanation in muted text,
 * with bottom padding separating consecutive sections.
 */
@Composable
private fun MeaningSection(title: String, body: String, explanation: String?) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(title, color = Ting.primaryInk, fontSize = TingFont.micro, fontWeight = FontWeight.Bold)
        Text(body, color = Ting.text, fontSize = TingFont.callout)
        if (explanation != null) Text(explanation, color = Ting.text2, fontSize = TingFont.footnote)
    }
}
