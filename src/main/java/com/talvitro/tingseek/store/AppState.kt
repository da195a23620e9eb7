/*
 * Holds the app's screen route and server-loaded data as Compose state, so each assignment is seen
 * by the UI that reads it, and changes it from coroutines on the main dispatcher. Launch runs
 * bootstrap, which fetches everything through refreshAll and picks a route with
 * destinationAfterLoad; afterAuth takes the same path after sign-in. Own works, the public plaza
 * and favorites each have a loading flag, an error and a loaded flag, so repeat visits skip the
 * network unless forced. Favorite toggles and deletes patch all three lists so they agree, and
 * logout clears this data and returns to Auth.
 */
package com.talvitro.tingseek.store

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talvitro.tingseek.audio.MediaCache
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.net.ApiException
import com.talvitro.tingseek.net.AppVersionInfo
import com.talvitro.tingseek.net.CustomLessonSummary
import com.talvitro.tingseek.net.LessonSummary
import com.talvitro.tingseek.net.MeResponse
import com.talvitro.tingseek.net.ProgressState
import com.talvitro.tingseek.net.QuoteResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** App-level navigation root. */
class AppState {
    enum class Route { Loading, Auth, Home, Help }

    /**
     * Stays Loading until bootstrap or afterAuth decides where to go.
     */
    var route by mutableStateOf(Route.Loading)
    var me by mutableStateOf<MeResponse?>(null)
    var lessons by mutableStateOf<List<LessonSummary>>(emptyList())
    var progress by mutableStateOf<ProgressState?>(null)
    var highScores by mutableStateOf<Map<String, Int>>(emptyMap())   // lesson_id -> 历史最高 overall 分
    var quote by mutableStateOf<QuoteResponse?>(null)
    var updateInfo by mutableStateOf<AppVersionInfo?>(null)   // 有新版本提示
    /** 到期专用状态。 */
    var accountExpired by mutableStateOf(false)

    /** 自建作品。[customLessons]=我的;[plazaLessons]=广场公开浏览。 */
    var customLessons by mutableStateOf<List<CustomLessonSummary>>(emptyList())
    var plazaLessons by mutableStateOf<List<CustomLessonSummary>>(emptyList())
    var favoriteLessons by mutableStateOf<List<CustomLessonSummary>>(emptyList())
    var customLoading by mutableStateOf(false)
    var plazaLoading by mutableStateOf(false)
    var favoritesLoading by mutableStateOf(false)
    var customError by mutableStateOf<String?>(null)
    var plazaError by mutableStateOf<String?>(null)
    var favoritesError by mutableStateOf<String?>(null)
    /**
     * Ids of lessons with a favorite request still pending; toggleFavorite ignores a lesson while
     * its id is in here.
     */
    var favoriteInFlight by mutableStateOf<Set<String>>(emptySet())
    private var customLoaded = false   // 仅首次/刷新后才真正请求,防页面反复闪加载
    private var plazaLoaded = false
    private var favoritesLoaded = false

    /**
     * SupervisorJob keeps one failing child from cancelling the others; Main keeps every state
     * write on the UI thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var authNotice by mutableStateOf<String?>(null)
    val consent = DataConsent()
    var termsUrl by mutableStateOf<String?>(null)
        private set
    var privacyUrl by mutableStateOf<String?>(null)
        private set
    /**
     * Stops a second legal-links request while one is running.
     */
    private var loadingLegal = false

    /** 评估剩余次数。空 = 未知。 */
    var assessRemaining by mutableStateOf<Int?>(null)
    /** 每日评估次数。空 = 未知。 */
    var assessDailyQuota by mutableStateOf<Int?>(null)

    fun loadLegalLinksIfNeeded() {
        // Refetches if either URL is still null after an earlier attempt.
        if ((termsUrl != null && privacyUrl != null) || loadingLegal) return
        loadingLegal = true
        scope.launch {
            try {
                // Network failure is swallowed, so both URLs simply stay as they were.
                runCatching { ApiClient.legalLinks() }.getOrNull()?.let {
                    termsUrl = LegalUrl.parse(it.termsURL)
                    privacyUrl = LegalUrl.parse(it.privacyURL)
                }
            } finally {
                // Cleared in finally so a failure or cancellation does not block later attempts.
                loadingLegal = false
            }
        }
    }

    /** Called at launch. */
    fun bootstrap(build: Int) {
        // Runs in its own coroutine and does not delay or affect the route choice below.
        checkVersion(build)   // 异步查有无新版本(失败静默)
        loadLegalLinksIfNeeded()
        scope.launch {
            // With no stored token, goes to Auth without any network call.
            if (ApiClient.token == null) { route = Route.Auth; return@launch }
            try {
                refreshAll()
                route = destinationAfterLoad()
            } catch (e: ApiException) {
                // A rejected session clears the token in ApiClient before showing the sign-in
                // screen.
                if (e.isUnauthorized()) {
                    ApiClient.logout(); route = Route.Auth
                } else {
                    // An expired account goes to Help with accountExpired set; any other API error
                    // shows the network notice on Auth.
                    val expired = e.isExpired()
                    if (expired) {
                        accountExpired = true; route = Route.Help
                    } else {
                        authNotice = "网络异常，请检查网络后重试"; route = Route.Auth
                    }
                }
            } catch (e: Exception) {
                // Non-API failures, such as parse or connection errors, get the same notice as
                // other API errors.
                authNotice = "网络异常，请检查网络后重试"; route = Route.Auth
            }
        }
    }

    /**
     * A null daysLeft counts as not expired: daysLeft 0 or -2 gives Help, 3 or null gives Home;
     * accountExpired is reset on the Home path.
     */
    private fun destinationAfterLoad(): Route =
        if (me?.daysLeft != null && me!!.daysLeft!! <= 0) {
            accountExpired = true; Route.Help
        } else {
            accountExpired = false; Route.Home
        }

    /** 拉最新版本信息,enabled && update 才显示弹窗(失败静默)。
     *  失败短退避重试,最多 3 次;任意一次成功即定论,3 次全失败才放弃。 */
    private fun checkVersion(build: Int) {
        scope.launch {
            // At most three attempts; a response that arrives but offers no update also ends the
            // loop.
            for (attempt in 0 until 3) {
                val v = runCatching { ApiClient.appVersion(build) }.getOrNull()
                if (v != null) {
                    if (v.enabled && v.update == true) updateInfo = v
                    return@launch   // 成功即定论,不再重试
                }
                // Waits 2000 shl 0 = 2 s after the first failure and 2000 shl 1 = 4 s after the
                // second; no wait after the third.
                if (attempt < 2) delay(2000L shl attempt)   // 失败退避 2s/4s 再试
            }
        }
    }

    /**
     * Exceptions propagate to bootstrap or afterAuth, which choose the route or error message.
     */
    private suspend fun refreshAll() {
        val b = ApiClient.bootstrap()
        me = b.user; lessons = b.lessons
        // Reconcile cached media against the current lesson ids and versions.
        MediaCache.reconcileOfficialVersions(
            b.lessons.associate { it.id to it.version }
        )
        // If bootstrap() throws, no field changes; once it returns, each field is replaced with
        // its result.
        progress = b.progress
        highScores = b.highScores ?: emptyMap()
        // A missing quote keeps the one already shown.
        if (b.quote != null) quote = b.quote
    }

    /** After login/register. */
    fun afterAuth(onError: (String) -> Unit) {
        scope.launch {
            // Any failure goes to onError and leaves route unchanged.
            try { refreshAll(); route = destinationAfterLoad() }
            catch (e: Exception) { onError(e.message ?: "加载失败") }
        }
    }

    /**
     * Returns true when it has switched to Help, so a caller can skip its own error handling.
     */
    fun handleIfExpired(e: Throwable): Boolean {
        if (e is ApiException && e.isExpired()) { accountExpired = true; route = Route.Help; return true }
        return false
    }

    fun handleUnauthorizedSession() {
        // Only acts from Home or Help, so it does not log out again while on Auth or Loading.
        if (route != Route.Auth && route != Route.Loading) {
            authNotice = "登录状态已失效，请重新登录"
            logout()
        }
    }

    /**
     * Keeps quote, updateInfo, the legal URLs and authNotice, so a notice set just before the call
     * still shows on Auth.
     */
    fun logout() {
        ApiClient.logout()
        me = null; lessons = emptyList(); progress = null; highScores = emptyMap(); accountExpired = false
        customLessons = emptyList(); plazaLessons = emptyList(); favoriteLessons = emptyList()
        customLoaded = false; plazaLoaded = false; favoritesLoaded = false
        customError = null; plazaError = null; favoritesError = null; favoriteInFlight = emptySet()
        assessRemaining = null; assessDailyQuota = null
        route = Route.Auth
    }

    // ── 自建作品 ────────────────────────────────────────────
    /** 拉我的自建作品。进过就缓存(切走再回不重载);force=true 才刷新。 */
    fun loadCustomLessons(force: Boolean = false) {
        // Returns early while a load runs or when cached, unless force is true.
        if (customLoading || (customLoaded && !force)) return
        scope.launch {
            customLoading = true
            // On failure the old list is kept and customLoaded stays unchanged, so the next plain
            // call tries again.
            runCatching { ApiClient.customLessons("mine").items }
                .onSuccess { customLessons = it; customLoaded = true; customError = null }
                .onFailure { customError = it.message ?: "加载失败" }
            customLoading = false
        }
    }
    /** 是否有正在生成(进行中)的作品——决定"我的"页是否自动轮询刷新。 */
    val hasPendingCustomLesson: Boolean get() = customLessons.any {
        // These three statuses count as still generating.
        it.status == "generating_content" || it.status == "pending" || it.status == "generating_audio"
    }

    /** 广场 = 全站公开课程。进过缓存，仅 force 刷新。 */
    fun loadPlaza(force: Boolean = false) {
        if (plazaLoading || (plazaLoaded && !force)) return
        scope.launch {
            plazaLoading = true
            // The plaza lists only share-eligible public lessons.
            runCatching { ApiClient.customLessons("public").items.filter { it.isShareEligible } }
                .onSuccess {
                    plazaLessons = it
                    // Once favorites are loaded, each favorite is replaced by its fresh plaza
                    // copy; favorites missing from the new plaza or no longer favorited are
                    // dropped. With favorites [A, B] and a plaza holding A favorited and B not,
                    // favorites becomes [A].
                    if (favoritesLoaded) {
                        val changed = it.associateBy { lesson -> lesson.id }
                        favoriteLessons = favoriteLessons
                            .mapNotNull { lesson -> changed[lesson.id] }
                            .filter { lesson -> lesson.isFavorited }
                    }
                    plazaLoaded = true
                    plazaError = null
                }
                .onFailure { plazaError = it.message ?: "加载失败" }
            plazaLoading = false
        }
    }

    /** 我的收藏。独立加载。 */
    fun loadFavorites(force: Boolean = false) {
        if (favoritesLoading || (favoritesLoaded && !force)) return
        scope.launch {
            favoritesLoading = true
            runCatching {
                // Keeps only entries that are share-eligible and still favorited.
                ApiClient.customLessons("favorites").items.filter { it.isShareEligible && it.isFavorited }
            }.onSuccess {
                favoriteLessons = it
                val changed = it.associateBy { lesson -> lesson.id }
                // Brings plaza flags in line with the favorites list: a match takes its count and
                // favorited = 1, anything else gets favorited = 0.
                plazaLessons = plazaLessons.map { lesson ->
                    val favorite = changed[lesson.id]
                    if (favorite == null) {
                        lesson.copy(favorited = 0)
                    } else {
                        lesson.copy(favoriteCount = favorite.favoriteCount, favorited = 1)
                    }
                }
                favoritesLoaded = true
                favoritesError = null
            }.onFailure { favoritesError = it.message ?: "加载失败" }
            favoritesLoading = false
        }
    }

    fun toggleFavorite(lesson: CustomLessonSummary, done: (Boolean) -> Unit = {}) {
        if (lesson.id in favoriteInFlight) return
        scope.launch {
            favoriteInFlight = favoriteInFlight + lesson.id
            // Prefers the plaza copy, then the favorites copy, then the argument, to get the
            // freshest favorited flag.
            val old = plazaLessons.firstOrNull { it.id == lesson.id }
                ?: favoriteLessons.firstOrNull { it.id == lesson.id }
                ?: lesson
            // Asks the server for the opposite of the current flag.
            val result = runCatching { ApiClient.favoriteCustomLesson(lesson.id, !old.isFavorited) }
            result
                .onSuccess { response ->
                    val favorited = if (response.favorited) 1 else 0
                    plazaLessons = plazaLessons.map {
                        if (it.id == lesson.id) {
                            it.copy(favoriteCount = response.favoriteCount, favorited = favorited)
                        } else {
                            it
                        }
                    }
                    customLessons = customLessons.map {
                        if (it.id == lesson.id) {
                            it.copy(favoriteCount = response.favoriteCount, favorited = favorited)
                        } else {
                            it
                        }
                    }
                    // Unfavorited: removed. Already listed: updated in place. Newly favorited: the
                    // old copy is prepended with the new count.
                    favoriteLessons = if (!response.favorited) {
                        favoriteLessons.filter { it.id != lesson.id }
                    } else if (favoriteLessons.any { it.id == lesson.id }) {
                        favoriteLessons.map {
                            if (it.id == lesson.id) {
                                it.copy(favoriteCount = response.favoriteCount, favorited = favorited)
                            } else {
                                it
                            }
                        }
                    } else {
                        listOf(old.copy(favoriteCount = response.favoriteCount, favorited = 1)) + favoriteLessons
                    }
                }
                .onFailure { plazaError = it.message; favoritesError = it.message }
            // The id is released after success or failure, before done reports the outcome.
            favoriteInFlight = favoriteInFlight - lesson.id
            done(result.isSuccess)
        }
    }

    fun deleteCustomLesson(id: String, done: (Boolean) -> Unit = {}) {
        scope.launch {
            // On success the lesson is removed from all three lists; on failure its message goes
            // to customError.
            runCatching { ApiClient.deleteCustomLesson(id) }
                .onSuccess {
                    customLessons = customLessons.filter { it.id != id }
                    plazaLessons = plazaLessons.filter { it.id != id }
                    favoriteLessons = favoriteLessons.filter { it.id != id }
                    done(true)
                }
                .onFailure { customError = it.message; done(false) }
        }
    }

    // ── derived ──
    val nextLesson: LessonSummary?
        get() {
            // With no progress, or no lesson whose day equals nextDay, falls back to the first
            // lesson.
            val p = progress ?: return lessons.firstOrNull()
            return lessons.firstOrNull { it.day == p.nextDay } ?: lessons.firstOrNull()
        }

    /**
     * With progress, every day up to nextDay is open (nextDay 3 opens days 0 to 3); without it
     * only day 0.
     */
    fun isUnlocked(l: LessonSummary) = progress?.let { l.day <= it.nextDay } ?: (l.day == 0)
    /**
     * False when progress has not been loaded.
     */
    fun isDone(l: LessonSummary) = progress?.completedLessons?.contains(l.id) ?: false
    val totalMins get() = progress?.totalMinutes ?: 0
    val todayMins get() = progress?.todayMinutes ?: 0

    /** 拉全量历史最高。 */
    fun refreshHighScores() {
        // Failure or a null map leaves the current high scores as they are.
        scope.launch { runCatching { ApiClient.highScores() }.getOrNull()?.also { state ->
            state.highScores?.let { highScores = it }
        } }
    }

    /** 评估接口返回剩余次数时同步(null 不覆盖)。 */
    fun noteAssessQuota(remaining: Int?, daily: Int?) {
        if (remaining != null) assessRemaining = remaining
        if (daily != null) assessDailyQuota = daily
    }

    /** 乐观合并历史最高(只升不降)。 */
    fun noteHighScore(lessonId: String, overall: Int) {
        // With a stored best of 80, a score of 75 is ignored and 90 replaces it; an unseen lesson
        // is simply added.
        val best = highScores[lessonId]
        if (best == null || best < overall) {
            highScores = highScores + (lessonId to overall)
        }
    }

    fun markComplete(lessonId: String, seconds: Int, done: (Boolean) -> Unit) {
        scope.launch {
            // The returned state replaces progress; on failure progress is unchanged and done gets
            // false.
            try { progress = ApiClient.complete(lessonId, seconds).state; done(true) }
            catch (e: Exception) { done(false) }
        }
    }
}
