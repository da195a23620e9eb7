/*
 * Wraps the app's backend HTTP API as suspend functions on a single shared object. init must run
 * first, because it sets the build code and the lateinit prefs that the token property reads and
 * writes. Almost every endpoint goes through requestJson. It builds the URL from baseUrl plus a
 * path, adds the platform/build headers and an optional bearer token, sends any body as JSON, runs
 * the blocking call on the IO dispatcher and parses the reply with Gson. A non-2xx reply becomes
 * an ApiException, and a 401 also posts onUnauthorized to the main thread. Register and login save
 * the returned token.
 */
package com.talvitro.tingseek.net

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// ---------- ApiClient ----------
object ApiClient {

    // ---- 版本号（init 时读取一次）----
    var buildCode: Int = 0
        /**
         * Only init assigns this value, so it stays 0 until init runs or if the package lookup
         * fails.
         */
        private set

    /**
     * Must run before token, logout or any authenticated request; otherwise reading the
     * uninitialised lateinit prefs throws.
     */
    fun init(context: Context) {
        val appCtx = context.applicationContext
        buildCode = try {
            val pi = appCtx.packageManager.getPackageInfo(appCtx.packageName, 0)
            // On P and later toInt keeps only the low 32 bits of longVersionCode; older versions
            // read the deprecated int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt()
            else @Suppress("DEPRECATION") pi.versionCode
        } catch (e: Throwable) { 0 }

        val legacy = appCtx.getSharedPreferences("tingseek", Context.MODE_PRIVATE)
        // EncryptedSharedPreferences：MasterKey / 初始化异常 → 降级明文，不闪退
        prefs = try {
            val masterKey = MasterKey.Builder(appCtx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                appCtx,
                "tingseek_secure",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Throwable) {
            // In this fallback the token is written to the plain "tingseek" file, the same file
            // the migration below reads from.
            legacy
        }
        // 加密存储可用时，把明文里的旧 token 迁移过去
        if (prefs !== legacy) {
            // The token is copied first and then removed from the plain file; both edits use the
            // asynchronous apply.
            legacy.getString("tingseek_token", null)?.let {
                prefs.edit().putString("tingseek_token", it).apply()
                legacy.edit().remove("tingseek_token").apply()
            }
        }
    }

    // ---- Token 管理（加密存储，降级时落到明文 prefs）----
    private lateinit var prefs: SharedPreferences

    /**
     * Has no cache: each read and each write goes to prefs. Setting null removes the key instead
     * of storing a null.
     */
    var token: String?
        get() = prefs.getString("tingseek_token", null)
        set(v) { prefs.edit().apply { if (v != null) putString("tingseek_token", v) else remove("tingseek_token") }.apply() }

    /**
     * Clears only the locally stored token; no request is sent to the server.
     */
    fun logout() { token = null }

    /** 401 → token 已失效，在主线程回调通知 UI。 */
    var onUnauthorized: (() -> Unit)? = null
    /**
     * requestJson fails on an IO thread, so posting to the main looper lets the callback touch UI.
     * A null callback is ignored.
     */
    internal fun notifyUnauthorized() {
        Handler(Looper.getMainLooper()).post { onUnauthorized?.invoke() }
    }

    // ---- 资源 URL ----
    fun absoluteUrl(path: String?): String? = when {
        // Null and "" both give null.
        path.isNullOrEmpty() -> null
        path.startsWith("http") -> path
        else -> baseUrl.trimEnd('/') + path
    }

    // ---- Base URL ----
    var baseUrl: String = "https://server.example"

    /** 客户端标记头：平台 + 内部构建号 */
    private fun Request.Builder.withClientHeaders(): Request.Builder =
        header("X-TL-Platform", "android").header("X-TL-Build", buildCode.toString())
    /**
     * Exposes the private extension so code outside this object can add the same two headers.
     */
    internal fun withClientHeaders(b: Request.Builder): Request.Builder = b.withClientHeaders()

    /**
     * One Gson, media type and OkHttpClient are shared by every request; the client allows 15 s to
     * connect and 30 s to read.
     */
    internal val gson = Gson()
    internal val json = "application/json; charset=utf-8".toMediaType()
    internal val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** 解析后端错误体；解析不出 message 时退回 "HTTP <code>" */
    fun errorFrom(code: Int, text: String): ApiException {
        // runCatching and the null fallback both lead to "HTTP <code>". For example, code 502 with
        // an HTML body gives message "HTTP 502" and errorCode null.
        val body = runCatching { gson.fromJson(text, ApiErrorBody::class.java) }.getOrNull()
        return ApiException(body?.message ?: "HTTP $code", code, body?.errorCode)
    }

    /**
     * inline with reified T makes T::class.java available, so the parsed type has to be
     * non-generic; lists go through lessons instead.
     */
    private suspend inline fun <reified T> requestJson(
        method: String,
        path: String,
        body: Any? = null,
        auth: Boolean = false,
    ): T = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("$baseUrl$path").withClientHeaders()
            .apply {
                // With no token stored, the header is still sent as "Bearer " followed by an empty
                // value.
                if (auth) header("Authorization", "Bearer ${token ?: ""}")
                // Any method other than GET or DELETE is sent as POST. A null body is sent as
                // "{}".
                when (method) {
                    "GET" -> get()
                    "DELETE" -> delete()
                    else -> post((body?.let { gson.toJson(it) } ?: "{}").toRequestBody(json))
                }
            }
            .build()
        // execute blocks, which is why this runs inside withContext(Dispatchers.IO). use closes
        // the response after the body is read.
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val e = errorFrom(resp.code, text)
                // The exception is built before the callback is posted, so the caller still gets
                // it after a 401.
                if (resp.code == 401) notifyUnauthorized()
                throw e
            }
            gson.fromJson(text, T::class.java)
        }
    }

    // ========== App 级 ==========

    suspend fun appVersion(build: Int): AppVersionInfo =
        requestJson("GET", "/app/version?platform=android&build=$build")

    suspend fun quote(): QuoteResponse = requestJson("GET", "/app/quote")

    suspend fun bootstrap(): BootstrapResponse =
        requestJson("GET", "/app/bootstrap", auth = true)

    /**
     * Like quote, this sends no Authorization header.
     */
    suspend fun legalLinks(): LegalLinksResponse =
        requestJson("GET", "/app/iap-config?platform=android")

    // ========== Auth ==========

    suspend fun captcha(): CaptchaResponse =
        requestJson("GET", "/auth/captcha")

    /**
     * The token is saved only after a successful reply; on an HTTP error requestJson throws before
     * the assignment.
     */
    suspend fun register(identifier: String, password: String, nickname: String?, captchaId: String, captcha: String): AuthResponse {
        val resp = requestJson<AuthResponse>("POST", "/auth/register", mapOf("identifier" to identifier, "password" to password, "nickname" to nickname, "captchaId" to captchaId, "captcha" to captcha))
        token = resp.token
        return resp
    }

    suspend fun login(identifier: String, password: String, captchaId: String, captcha: String): AuthResponse {
        val resp = requestJson<AuthResponse>("POST", "/auth/login", mapOf("identifier" to identifier, "password" to password, "captchaId" to captchaId, "captcha" to captcha))
        token = resp.token
        return resp
    }

    suspend fun me(): MeResponse = requestJson("GET", "/auth/me", auth = true)

    /**
     * Sent as POST with an empty "{}" body; the parsed result is discarded.
     */
    suspend fun deleteAccount() {
        requestJson<Unit>("POST", "/auth/account/delete", auth = true)
    }

    // ========== Lessons ==========

    // 列表需要带泛型的 TypeToken 解析，单独发请求
    suspend fun lessons(): List<LessonSummary> = withContext(Dispatchers.IO) {
        // Repeats requestJson's steps but always adds the bearer header, because a List<T> type
        // needs a TypeToken.
        val req = Request.Builder().url("$baseUrl/lessons").withClientHeaders()
            .header("Authorization", "Bearer ${token ?: ""}")
            .get()
            .build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val e = errorFrom(resp.code, text)
                if (resp.code == 401) notifyUnauthorized()
                throw e
            }
            // The anonymous TypeToken subclass keeps the LessonSummary element type, which a plain
            // Class would lose.
            gson.fromJson<List<LessonSummary>>(text, object : TypeToken<List<LessonSummary>>() {}.type)
        }
    }

    suspend fun lesson(id: String): LessonDetail = requestJson("GET", "/lessons/$id", auth = true)

    // ========== 自定义课 ==========

    suspend fun customLessonQuota(): CustomLessonQuotaResponse =
        requestJson("GET", "/custom-lessons/quota", auth = true)

    /**
     * scope is URL-encoded. The default "mine" is used when no scope is passed.
     */
    suspend fun customLessons(scope: String = "mine"): CustomLessonListResponse =
        requestJson("GET", "/custom-lessons?scope=${URLEncoder.encode(scope, "UTF-8")}", auth = true)

    /**
     * All four fields go in the JSON body of a single POST.
     */
    suspend fun createCustomLesson(requestId: String, titleEn: String, bodyEn: String, visibility: String): CustomLessonSubmitResponse =
        requestJson("POST", "/custom-lessons", mapOf("requestId" to requestId, "titleEn" to titleEn, "bodyEn" to bodyEn, "visibility" to visibility), auth = true)

    suspend fun customLessonReview(id: String): CustomLessonReviewResponse =
        requestJson("GET", "/custom-lessons/$id/review", auth = true)

    suspend fun publishCustomLesson(id: String): CustomLessonSubmitResponse =
        requestJson("POST", "/custom-lessons/$id/publish", auth = true)

    /**
     * favorited sets the desired state explicitly, so a repeated call sends the same value.
     */
    suspend fun favoriteCustomLesson(id: String, favorited: Boolean): CustomLessonFavoriteResponse =
        requestJson("POST", "/custom-lessons/$id/favorite", mapOf("favorited" to favorited), auth = true)

    suspend fun customLesson(id: String): LessonDetail = requestJson("GET", "/custom-lessons/$id", auth = true)

    /**
     * The reply is parsed as Unit and discarded.
     */
    suspend fun deleteCustomLesson(id: String) {
        requestJson<Unit>("DELETE", "/custom-lessons/$id", auth = true)
    }

    // ========== 进度 ==========

    suspend fun complete(lessonId: String, durationSeconds: Int): CompleteResponse =
        requestJson("POST", "/progress/complete", mapOf("lessonId" to lessonId, "durationSeconds" to durationSeconds), auth = true)

    /**
     * Audio travels base64-encoded inside the JSON body, together with its hash and the sentence
     * it belongs to.
     */
    suspend fun assess(text: String, audioB64: String, audioHash: String, lessonId: String, sentenceIdx: Int): AssessResponse =
        requestJson("POST", "/assess", mapOf(
            "text" to text,
            "audio" to audioB64,
            "audioHash" to audioHash,
            "lessonId" to lessonId,
            "sentenceIdx" to sentenceIdx,
        ), auth = true)

    suspend fun assessResult(lessonId: String, sentenceIdx: Int, audioHash: String?): AssessResultEnvelope {
        // For example, lessonId "a b", index 3 and a null hash give
        // "/assess/result?lessonId=a+b&sentenceIdx=3"; URLEncoder turns the space into "+".
        val path = buildString {
            append("/assess/result?lessonId=")
            append(URLEncoder.encode(lessonId, "UTF-8"))
            append("&sentenceIdx=")
            append(sentenceIdx)
            if (audioHash != null) {
                append("&audioHash=")
                append(audioHash)
            }
        }
        return requestJson("GET", path, auth = true)
    }

    suspend fun assessOverallResult(lessonId: String, audioHash: String?): AssessResultEnvelope {
        // Same as above, but without sentenceIdx. audioHash is added only when it is non-null.
        val path = buildString {
            append("/assess/result/overall?lessonId=")
            append(URLEncoder.encode(lessonId, "UTF-8"))
            if (audioHash != null) {
                append("&audioHash=")
                append(audioHash)
            }
        }
        return requestJson("GET", path, auth = true)
    }

    /**
     * A null lessonId is sent as the empty string, so the key is always in the body.
     */
    suspend fun explainWord(word: String, sentence: String, lessonId: String?, lessonMeaning: String, lessonPhonetic: String): WordExplainResponse =
        requestJson("POST", "/words/explain", mapOf(
            "word" to word,
            "sentence" to sentence,
            "lessonId" to (lessonId ?: ""),
            "lessonMeaning" to lessonMeaning,
            "lessonPhonetic" to lessonPhonetic
        ), auth = true)

    suspend fun highScores(): HighScoresResponse =
        requestJson("GET", "/assess/high-scores", auth = true)

    // ========== 单词本 ==========

    suspend fun wordBook(): WordBookResponse = requestJson("GET", "/words/book", auth = true)

    /**
     * The word is URL-encoded into the query string.
     */
    suspend fun wordBookStatus(word: String): WordBookStatusResponse =
        requestJson("GET", "/words/book/status?word=${URLEncoder.encode(word, "UTF-8")}", auth = true)

    /** 加入单词本：word/phonetic/meaning/lessonId */
    suspend fun addToWordBook(word: String, phonetic: String, meaning: String, lessonId: String): WordBookStatusResponse =
        requestJson("POST", "/words/book", mapOf(
            "word" to word, "phonetic" to phonetic, "meaning" to meaning, "lessonId" to lessonId,
        ), auth = true)

    /**
     * Deletes by numeric item id; no body is sent with DELETE.
     */
    suspend fun deleteWordBookItem(id: Int): DeleteWordResponse =
        requestJson("DELETE", "/words/book/$id", auth = true)
}
