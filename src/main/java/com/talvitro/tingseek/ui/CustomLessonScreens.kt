package com.talvitro.tingseek.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.net.CustomLessonQuotaResponse
import com.talvitro.tingseek.net.CustomLessonReviewResponse
import com.talvitro.tingseek.net.CustomLessonSummary
import com.talvitro.tingseek.net.customLessonStateLabel
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.store.CustomLessonValidator
import com.talvitro.tingseek.store.DataConsent
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.TingRadius
import com.talvitro.tingseek.ui.theme.TingSize
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 制作中的课程状态：页面据此轮询刷新。 */
private fun inProgress(status: String?) =
    status == "pending" || status == "generating_content" || status == "generating_audio"

/** 主色胶囊按钮。 */
@Composable
private fun PillButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier.height(TingSize.primary).alpha(if (enabled) 1f else 0.4f).clip(CircleShape)
            .background(Ting.primary, CircleShape).clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 22.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = TingFont.subhead, fontWeight = FontWeight.SemiBold) }
}

/** 加载中 / 出错可重试 / 空列表的占位；都不是时返回 false。 */
@Composable
internal fun ListState(loading: Boolean, error: String?, empty: String?, onRetry: () -> Unit): Boolean {
    // Branch order matters: loading wins over error, and error wins over empty. Returns true when
    // a placeholder was drawn; the caller draws its list only on false.
    when {
        loading -> PageLoadingView()
        error != null -> Column(Modifier.fillMaxSize(), Arrangement.spacedBy(12.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
            Text(error, color = Ting.text2, fontSize = TingFont.footnote)
            Text(
                "重新加载", Modifier.clip(RoundedCornerShape(TingRadius.small)).background(Ting.surface2)
                    .clickable(onClick = onRetry).padding(horizontal = 18.dp, vertical = 10.dp),
                color = Ting.text, fontWeight = FontWeight.SemiBold, fontSize = TingFont.callout,
            )
        }
        empty != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(empty, color = Ting.text2, fontSize = TingFont.footnote)
        }
        else -> return false
    }
    return true
}

/** 自制课程卡：标题、状态、句数与时间；广场上带生成的底色、作者与收藏数；右侧最高分。 */
@Composable
fun CustomLessonCard(lesson: CustomLessonSummary, useGeneratedBg: Boolean, score: Int?, primaryAction: () -> Unit) {
    val shape = RoundedCornerShape(TingRadius.card)
    val bg = if (useGeneratedBg) {
        // The sign bit is cleared, so the remainder is never negative. For example, a hash of -1
        // becomes 2147483647, which gives hue 127. The same id always gets the same colours.
        val hue = (lesson.id.hashCode() and 0x7fffffff) % 360f
        // The second stop is 40° further round the colour wheel, wrapped; for example, hue 340
        // pairs with 20.
        Brush.linearGradient(listOf(Color.hsv(hue, 0.10f, 1f), Color.hsv((hue + 40f) % 360f, 0.22f, 0.97f)))
    } else SolidColor(Ting.surface)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(bg, shape).clickable(onClick = primaryAction).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(lesson.displayTitle, color = Ting.text, fontSize = TingFont.subhead, fontWeight = FontWeight.SemiBold, maxLines = 2)
            // An empty label means no chip is shown.
            customLessonStateLabel(lesson.status).takeIf { it.isNotEmpty() }?.let { TingChip(it) }
            if (lesson.status == "rejected") lesson.rejectReason?.let { Text(it, color = Ting.low, fontSize = TingFont.footnote) }
            // Null entries are dropped. Author and favourite count appear only when useGeneratedBg
            // is true; a missing count shows as 0. createdAt is cut to its first 10 characters.
            val facts = listOfNotNull(
                lesson.sentenceCount?.let { "$it 句" },
                lesson.authorName.takeIf { useGeneratedBg },
                "♥ ${lesson.favoriteCount ?: 0}".takeIf { useGeneratedBg },
                lesson.createdAt?.take(10),
            )
            Text(facts.joinToString(" · "), color = Ting.text2, fontSize = TingFont.footnote)
        }
        if (score != null) CourseScoreBadge(score)
    }
}

/** 「创作」页：我的自制课程；制作中时自动轮询；未就绪的课可左滑删除。 */
@Composable
fun CreationScreen(app: AppState, onLesson: (String) -> Unit, onCreate: () -> Unit, onReview: (String) -> Unit) {
    val pendingDelete = remember { mutableStateOf<String?>(null) }
    // The first load is not forced; the polling loop below forces its reloads.
    LaunchedEffect(Unit) { app.loadCustomLessons() }
    // 决定我的页是否自动轮询刷新
    LaunchedEffect(app.hasPendingCustomLesson) {
        // The flag is re-read on every pass. The effect restarts whenever the flag changes, so
        // polling resumes once a load reports a pending lesson.
        while (app.hasPendingCustomLesson) {
            delay(5_000)
            app.loadCustomLessons(force = true)
        }
    }
    val lessons = app.customLessons
    Column(Modifier.fillMaxSize().padding(horizontal = TingSize.pageGutter)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("我的创作", Modifier.weight(1f), color = Ting.text, fontSize = TingFont.title2, fontWeight = FontWeight.Bold)
            PillButton("制作课程", onClick = onCreate)
        }
        val shown = ListState(
            loading = app.customLoading && lessons.isEmpty(),
            error = app.customError.takeIf { lessons.isEmpty() },
            empty = "还没有自制课程，点「制作课程」开始".takeIf { lessons.isEmpty() },
            onRetry = { app.loadCustomLessons(force = true) },
        )
        if (!shown) LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(
                count = lessons.size,
                key = CreationScreenItemKey({ (it as CustomLessonSummary).id }, lessons),
                contentType = CreationScreenItemContentType(CreationScreenDefaultContentType, lessons),
            ) { i -> CreationScreenItemContent(lessons, app, onLesson, onReview, pendingDelete)(this, i) }
        }
    }
    // The pending id is cleared before the delete call, so the dialog closes at once whatever the
    // result.
    pendingDelete.value?.let { id ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete.value = null
                    app.deleteCustomLesson(id) { ok -> Toaster.show(if (ok) "课程已删除" else "删除失败，请重试") }
                }, content = ComposableSingletonsCustomLessonScreens.deleteButtonLabel)
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete.value = null }, content = ComposableSingletonsCustomLessonScreens.cancelDeleteLabel)
            },
            title = ComposableSingletonsCustomLessonScreens.deleteDialogTitle,
            text = ComposableSingletonsCustomLessonScreens.deleteDialogText,
        )
    }
}

/** 查今日制作额度；失败时（到期除外）记下错误。 */
internal suspend fun customLessonCreateScreenLoadQuota(
    quotaLoading: MutableState<Boolean>,
    quota: MutableState<CustomLessonQuotaResponse?>,
    serverError: MutableState<String?>,
    app: AppState,
) {
    quotaLoading.value = true
    runCatching { ApiClient.customLessonQuota() }
        .onSuccess { quota.value = it }
        .onFailure { if (!app.handleIfExpired(it)) serverError.value = it.message ?: "额度查询失败，请稍后重试" }
    // The loading flag is cleared after both success and failure.
    quotaLoading.value = false
}

/** 新建自制课程（[lessonId] 为 null），或查看已有课程的制作进度与内容并提交审核。 */
@Composable
fun CustomLessonCreateScreen(app: AppState, lessonId: String? = null, onDone: () -> Unit) {
    // System back does the same as the top bar's back button.
    BackHandler { onDone() }
    Column(Modifier.fillMaxSize().background(Ting.bg).padding(horizontal = TingSize.pageGutter)) {
        PageTopBar(title = if (lessonId == null) "制作课程" else "课程详情", onBack = onDone)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (lessonId == null) CreateForm(app, onDone) else Review(app, lessonId, onDone)
        }
    }
}

@Composable
private fun CreateForm(app: AppState, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val quotaLoading = remember { mutableStateOf(false) }
    val quota = remember { mutableStateOf<CustomLessonQuotaResponse?>(null) }
    val serverError = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit, block = CustomLessonQuotaLoader(quotaLoading, quota, serverError, app))
    // 同一页面里重复提交用同一个 requestId，服务器不会重复扣次数。
    val requestId = remember { UUID.randomUUID().toString() }
    var title by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var visibility by remember { mutableStateOf("public") }
    var confirming by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    // Validation is recomputed from the current text on every recomposition.
    val check = CustomLessonValidator.validate(title, body)
    // An unknown quota counts as 0 remaining, so submit stays disabled until the quota loads.
    val remaining = quota.value?.remainingToday ?: 0

    Text(
        when {
            quotaLoading.value -> "正在查询今日制作额度…"
            quota.value == null -> "今日制作额度未知"
            // This branch is reached only when quota is non-null, so the !! holds. resetsAt shows
            // its first 16 characters with 'T' replaced by a space.
            remaining <= 0 -> "今日制作次数已用完，${quota.value!!.resetsAt.take(16).replace('T', ' ')} 后可再制作"
            else -> "今日剩余 $remaining/${quota.value!!.dailyLimit} 次"
        },
        color = if (quota.value != null && remaining <= 0) Ting.low else Ting.text2, fontSize = TingFont.footnote,
    )
    OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("英文标题") }, singleLine = true)
    // Field errors appear only after the user has typed something.
    if (title.isNotEmpty()) check.titleError?.let { Text(it, color = Ting.low, fontSize = TingFont.footnote) }
    OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth(), label = { Text("英文正文（每句一行）") }, minLines = 6)
    if (body.isNotEmpty()) check.bodyError?.let { Text(it, color = Ting.low, fontSize = TingFont.footnote) }
    Text("${check.charCount}/${CustomLessonValidator.MAX_CHARS} 字符 · ${check.lines.size} 句", color = Ting.text3, fontSize = TingFont.footnote)
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        TabButton("公开到广场", visibility == "public") { visibility = "public" }
        TabButton("仅自己可见", visibility == "private") { visibility = "private" }
    }
    serverError.value?.let { Text(it, color = Ting.low, fontSize = TingFont.footnote) }
    Spacer(Modifier.height(4.dp))
    // Submit needs valid input, quota left, and no submission already running.
    PillButton(if (submitting) "提交中…" else "提交制作", enabled = check.isValid && remaining > 0 && !submitting) { confirming = true }

    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    app.consent.require(DataConsent.Kind.AI_TEXT) {
                        submitting = true
                        serverError.value = null
                        scope.launch {
                            try {
                                // A retry after a failure sends the same requestId.
                                ApiClient.createCustomLesson(requestId, check.titleEn, check.bodyEn, visibility)
                                Toaster.show("已提交，课程制作中")
                                // The form is left only on success. The finally block re-enables
                                // submit on both paths.
                                onDone()
                            } catch (e: Exception) {
                                if (!app.handleIfExpired(e)) serverError.value = e.message ?: "提交失败，请稍后重试"
                            } finally {
                                submitting = false
                            }
                        }
                    }
                }, content = ComposableSingletonsCustomLessonScreens.confirmCreateLabel)
            },
            dismissButton = { TextButton(onClick = { confirming = false }, content = ComposableSingletonsCustomLessonScreens.cancelCreateLabel) },
            title = ComposableSingletonsCustomLessonScreens.createDialogTitle,
            text = ComposableSingletonsCustomLessonScreens.createDialogText,
        )
    }
}

@Composable
private fun Review(app: AppState, lessonId: String, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var review by remember { mutableStateOf<CustomLessonReviewResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var publishing by remember { mutableStateOf(false) }
    var attempt by remember { mutableStateOf(0) }
    // 制作中时每 3 秒重新拉取一次进度；出错时停下，等「重新加载」。
    LaunchedEffect(lessonId, attempt) {
        // The loop stops after a failure or once the status is no longer pending or generating.
        // Bumping attempt restarts it.
        while (true) {
            val res = runCatching { ApiClient.customLessonReview(lessonId) }
                .onSuccess { review = it; error = null }
                .onFailure { if (!app.handleIfExpired(it)) error = it.message ?: "加载失败" }
            if (res.isFailure || !inProgress(review?.status)) break
            delay(3_000)
        }
    }
    val r = review
    if (r == null) {
        // This shows the spinner until an error arrives. Retry clears the error and bumps attempt,
        // which restarts the fetch effect.
        ListState(loading = error == null, error = error, empty = null) { error = null; attempt++ }
        // Nothing else is drawn until the first review response arrives.
        return
    }
    Text(r.titleEn, color = Ting.text, fontSize = TingFont.title3, fontWeight = FontWeight.Bold)
    customLessonStateLabel(r.status).takeIf { it.isNotEmpty() }?.let { TingChip(it) }
    r.rejectReason?.let { Text("未通过原因：$it", color = Ting.low, fontSize = TingFont.footnote) }
    r.job?.let { job ->
        Text("进度：${job.stage} · ${job.progress}%", color = Ting.text2, fontSize = TingFont.footnote)
        job.error?.let { Text(it, color = Ting.low, fontSize = TingFont.footnote) }
    }
    Text(r.bodyEn, color = Ting.text2, fontSize = TingFont.callout)
    r.content?.let { c ->
        Text("${c.title} · ${c.category}", color = Ting.text, fontSize = TingFont.subhead, fontWeight = FontWeight.SemiBold)
        c.introText?.let { Text(it, color = Ting.text2, fontSize = TingFont.footnote) }
        c.sentences.forEach { s ->
            Column(Modifier.fillMaxWidth().background(Ting.surface, RoundedCornerShape(TingRadius.medium)).padding(12.dp)) {
                Text(s.en, color = Ting.text, fontSize = TingFont.callout)
                if (s.cn.isNotEmpty()) Text(s.cn, color = Ting.text2, fontSize = TingFont.footnote)
                s.tutorialText?.let { Text(it, color = Ting.text3, fontSize = TingFont.footnote) }
                s.keyWords?.takeIf { it.isNotEmpty() }?.let { Text("关键词：${it.joinToString("、")}", color = Ting.primaryInk, fontSize = TingFont.footnote) }
            }
        }
        c.words.forEach { w ->
            Text(listOfNotNull(w.word, w.phonetic, w.meaning).joinToString("  "), color = Ting.text2, fontSize = TingFont.footnote)
        }
    }
    // Publishing is offered only while the lesson's status is "review".
    if (r.status == "review") {
        PillButton(if (publishing) "提交中…" else "提交审核", enabled = !publishing) {
            publishing = true
            scope.launch {
                runCatching { ApiClient.publishCustomLesson(lessonId) }
                    .onSuccess { Toaster.show("已提交审核"); onDone() }
                    .onFailure { if (!app.handleIfExpired(it)) Toaster.show(it.message ?: "提交失败，请稍后重试") }
                // publishing is reset after both outcomes.
                publishing = false
            }
        }
    }
}
