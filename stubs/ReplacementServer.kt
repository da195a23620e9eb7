// Replacement of TingSeek's backend, which can't be had here: a small working server on this
// machine's loopback that answers every call the app makes (net/ApiClient.kt and the helpers beside
// it) from state it keeps in memory and the lessons in seed.json. Speech, assessment, word
// explanations and custom-lesson generation are computed from what the app sends.
package com.talvitro.tingseek.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.random.Random

class ReplacementServer(port: Int = 0) {
    private class Fail(val code: Int, message: String, val errorCode: String) : Exception(message)

    private class Lesson(
        val id: String, val day: Int, val title: String, val titleEn: String?, val category: String?,
        val version: Int, val intro: String, val sentences: List<Map<String, Any?>>, val wordDict: Map<String, Map<String, String?>>,
    )

    private class User(val id: String, val identifier: String, val salt: String, val hash: String, val nickname: String) {
        var daysLeft: Int? = 0
        var nextDay = 0
        var highestDay = -1
        val completed = linkedSetOf<String>()
        var totalMinutes = 0
        val minutesByDate = HashMap<String, Int>()
        val results = HashMap<String, Map<String, Any?>>() // "lesson|idx|hash" -> core
        val latest = HashMap<String, Map<String, Any?>>() // "lesson|idx" -> core
        val assessedByDate = HashMap<String, Int>()
        val best = LinkedHashMap<String, Int>()
        val createdByDate = HashMap<String, Int>()
        val requests = HashMap<String, Map<String, Any?>>() // requestId -> create response
    }

    private class Word(val id: Int, val userId: String, val word: String, var phonetic: String?, var meaning: String?,
        var lessonId: String, var lessonDay: Int, var lessonTitle: String, val createdAt: String, var updatedAt: String)

    private class Custom(val id: String, val owner: User, val titleEn: String, val bodyEn: String, val visibility: String, val createdAt: String) {
        var status = "generating_content"
        var rejectReason: String? = null
        var error: String? = null
        var content: Map<String, Any?>? = null
        var updatedAt = createdAt
    }

    private val gson = Gson()
    private val random = Random(System.nanoTime())
    private val seed = JsonParser.parseReader(javaClass.getResourceAsStream("/seed.json")!!.reader()).asJsonObject
    private val lessons: List<Lesson> = seed.getAsJsonArray("lessons").map { e ->
        val o = e.asJsonObject
        @Suppress("UNCHECKED_CAST")
        Lesson(o["id"].asString, o["day"].asInt, o["title"].asString, o["titleEn"]?.asString, o["category"]?.asString,
            o["version"].asInt, o["intro"].asString, gson.fromJson(o["sentences"], List::class.java) as List<Map<String, Any?>>,
            gson.fromJson(o["wordDict"], Map::class.java) as Map<String, Map<String, String?>>)
    }
    private val users = LinkedHashMap<String, User>() // identifier -> user
    private val tokens = HashMap<String, User>()
    private val captchas = LinkedHashMap<String, String>()
    private val words = ArrayList<Word>()
    private val customs = LinkedHashMap<String, Custom>()
    private val favorites = LinkedHashSet<Pair<String, String>>() // userId to lessonId
    private var nextId = 1

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { ex -> handle(ex) }
        executor = Executors.newCachedThreadPool()
    }

    val baseUrl: String get() = "http://localhost:${server.address.port}"

    fun start(): ReplacementServer = apply { server.start() }

    fun stop() = server.stop(0)

    // ---- for tests' own calls only: no endpoint, setting or start flag reaches these ----

    /** The code of the captcha issued last, while it is unused. */
    @Synchronized fun latestCaptchaCode(): String? = captchas.values.lastOrNull()

    /** The code issued with captcha [id], while it is unused. */
    @Synchronized fun captchaCode(id: String): String? = captchas[id]

    /** Grants [days] of membership to the account [identifier]; null makes it lifetime. */
    @Synchronized fun grantDays(identifier: String, days: Int?) {
        users.getValue(identifier).daysLeft = days
    }

    /** Puts custom lesson [id] in [status] (e.g. rejected or failed) with its reason. */
    @Synchronized fun setCustomLessonStatus(id: String, status: String, reason: String? = null) {
        customs.getValue(id).apply {
            this.status = status
            if (status == "rejected") rejectReason = reason else if (status == "failed") error = reason
        }
    }

    // ---- transport ----

    private fun handle(ex: HttpExchange) {
        val (code, type, bytes) = try {
            var path = ex.requestURI.rawPath
            if (path.startsWith("/api/")) path = path.removePrefix("/api")
            val media = media(path)
            if (media != null) {
                Triple(200, "audio/wav", media)
            } else {
                val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                val result = synchronized(this) { route(ex.requestMethod, path, query, body, token) }
                Triple(200, "application/json; charset=utf-8", gson.toJson(result).toByteArray())
            }
        } catch (e: Fail) {
            Triple(e.code, "application/json; charset=utf-8", gson.toJson(mapOf("message" to e.message, "errorCode" to e.errorCode)).toByteArray())
        } catch (e: Exception) {
            Triple(500, "application/json; charset=utf-8", gson.toJson(mapOf("message" to "服务器错误：${e.message}", "errorCode" to "internal")).toByteArray())
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, q: Map<String, String>, body: JsonObject, token: String?): Any {
        fun user(): User = tokens[token] ?: throw Fail(401, "登录已失效，请重新登录", "unauthorized")
        fun member(): User = user().also { if ((it.daysLeft ?: 1) <= 0) throw Fail(403, "会员已到期，请续费后继续学习", "account_expired") }
        fun str(name: String): String = body[name]?.takeIf { !it.isJsonNull }?.asString ?: ""
        val parts = path.trim('/').split('/')
        return when {
            method == "GET" && path == "/app/version" -> seed["version"]
            method == "GET" && path == "/app/quote" -> seed["quote"]
            method == "GET" && path == "/app/iap-config" -> seed["legal"]
            method == "GET" && path == "/app/bootstrap" -> user().let { u ->
                mapOf("schemaVersion" to 1, "serverTime" to now(), "user" to me(u), "lessons" to lessons.map(::summary),
                    "progress" to progress(u), "highScores" to u.best, "quote" to seed["quote"], "warnings" to emptyList<String>())
            }
            method == "GET" && path == "/auth/captcha" -> {
                val id = UUID.randomUUID().toString()
                val code = Captcha.code(random)
                captchas[id] = code
                mapOf("id" to id, "svg" to Captcha.svg(code, random))
            }
            method == "POST" && path == "/auth/register" -> {
                checkCaptcha(str("captchaId"), str("captcha"))
                val identifier = str("identifier").trim()
                if (!Regex("^1\\d{10}$").matches(identifier) && !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(identifier)) {
                    throw Fail(400, "请输入手机号或邮箱", "invalid_identifier")
                }
                if (str("password").length < 8) throw Fail(400, "密码至少 8 位", "weak_password")
                if (identifier in users) throw Fail(409, "该账号已注册，请直接登录", "identifier_taken")
                val salt = UUID.randomUUID().toString()
                val u = User("u_${nextId++}", identifier, salt, hash(salt + str("password")), str("nickname").trim())
                users[identifier] = u
                session(u)
            }
            method == "POST" && path == "/auth/login" -> {
                checkCaptcha(str("captchaId"), str("captcha"))
                val u = users[str("identifier").trim()]
                if (u == null || u.hash != hash(u.salt + str("password"))) throw Fail(400, "账号或密码错误", "bad_credentials")
                session(u)
            }
            method == "GET" && path == "/auth/me" -> me(user())
            method == "POST" && path == "/auth/account/delete" -> user().let { u ->
                users.remove(u.identifier)
                tokens.values.removeAll { it === u }
                words.removeAll { it.userId == u.id }
                customs.values.removeAll { it.owner === u }
                favorites.removeAll { it.first == u.id || it.second !in customs }
                mapOf("ok" to true)
            }
            method == "GET" && path == "/lessons" -> user().let { lessons.map(::summary) }
            method == "GET" && parts.size == 2 && parts[0] == "lessons" -> member().let {
                detail(lessons.firstOrNull { it.id == parts[1] } ?: throw Fail(404, "课程不存在", "not_found"))
            }
            method == "GET" && path == "/custom-lessons/quota" -> member().let { u ->
                val used = u.createdByDate[today()] ?: 0
                mapOf("dailyLimit" to CUSTOM_DAILY, "usedToday" to used, "remainingToday" to maxOf(0, CUSTOM_DAILY - used),
                    "quotaDate" to today(), "resetsAt" to LocalDate.parse(today()).plusDays(1).atStartOfDay().atOffset(BEIJING).toString())
            }
            method == "GET" && path == "/custom-lessons" -> user().let { u ->
                val list = when (q["scope"]) {
                    "public" -> customs.values.filter { it.status == "ready" && it.visibility == "public" }
                    "favorites" -> customs.values.filter { (u.id to it.id) in favorites && it.status == "ready" && it.visibility == "public" }
                    else -> customs.values.filter { it.owner === u }.onEach(::advance)
                }
                mapOf("items" to list.reversed().map { customSummary(it, u) })
            }
            method == "POST" && path == "/custom-lessons" -> create(member(), str("requestId"), str("titleEn"), str("bodyEn"), str("visibility"))
            method == "GET" && parts.size == 3 && parts[0] == "custom-lessons" && parts[2] == "review" -> user().let { u ->
                val c = owned(u, parts[1]).also(::advance)
                mapOf("id" to c.id, "titleEn" to c.titleEn, "bodyEn" to c.bodyEn, "status" to c.status, "visibility" to c.visibility,
                    "rejectReason" to c.rejectReason, "content" to c.content, "job" to job(c))
            }
            method == "POST" && parts.size == 3 && parts[0] == "custom-lessons" && parts[2] == "publish" -> user().let { u ->
                val c = owned(u, parts[1])
                if (c.status != "review") throw Fail(400, "当前状态不能提交审核", "bad_status")
                c.status = "pending"
                c.updatedAt = now()
                mapOf("ok" to true, "id" to c.id, "status" to c.status, "dailyLimit" to CUSTOM_DAILY,
                    "remainingToday" to maxOf(0, CUSTOM_DAILY - (u.createdByDate[today()] ?: 0)))
            }
            method == "POST" && parts.size == 3 && parts[0] == "custom-lessons" && parts[2] == "favorite" -> user().let { u ->
                val c = customs[parts[1]] ?: throw Fail(404, "课程不存在", "not_found")
                if (c.owner !== u && !(c.status == "ready" && c.visibility == "public")) throw Fail(403, "无权操作该课程", "forbidden")
                if (body["favorited"]?.asBoolean == true) favorites += u.id to c.id else favorites -= u.id to c.id
                mapOf("ok" to true, "favorited" to ((u.id to c.id) in favorites), "favoriteCount" to favorites.count { it.second == c.id })
            }
            method == "GET" && parts.size == 2 && parts[0] == "custom-lessons" -> member().let { u ->
                val c = customs[parts[1]] ?: throw Fail(404, "课程不存在", "not_found")
                if (c.owner !== u && !(c.status == "ready" && c.visibility == "public")) throw Fail(403, "无权查看该课程", "forbidden")
                if (c.status != "ready") throw Fail(400, "课程还在制作中", "not_ready")
                detail(customLesson(c))
            }
            method == "DELETE" && parts.size == 2 && parts[0] == "custom-lessons" -> user().let { u ->
                val c = owned(u, parts[1])
                customs.remove(c.id)
                favorites.removeAll { it.second == c.id }
                mapOf("ok" to true)
            }
            method == "POST" && path == "/progress/complete" -> user().let { u ->
                val id = str("lessonId")
                val minutes = (body["durationSeconds"]?.asInt ?: 0).let { (it + 59) / 60 }
                u.totalMinutes += minutes
                u.minutesByDate.merge(today(), minutes, Int::plus)
                u.completed += id
                val lesson = lessons.firstOrNull { it.id == id }
                if (lesson != null && lesson.day == u.nextDay) {
                    u.highestDay = maxOf(u.highestDay, lesson.day)
                    u.nextDay = lessons.map { it.day }.filter { it > lesson.day }.minOrNull() ?: (lesson.day + 1)
                }
                mapOf("ok" to true, "state" to progress(u))
            }
            method == "POST" && path == "/assess" -> assess(member(), str("text"), str("audio"), str("audioHash"), str("lessonId"), body["sentenceIdx"]?.asInt ?: -1)
            method == "GET" && (path == "/assess/result" || path == "/assess/result/overall") -> user().let { u ->
                val idx = if (path.endsWith("overall")) -1 else q["sentenceIdx"]?.toIntOrNull() ?: -1
                val key = "${q["lessonId"]}|$idx"
                val result = q["audioHash"]?.let { u.results["$key|$it"] } ?: if (q["audioHash"] == null) u.latest[key] else null
                mapOf("result" to result, "remainingToday" to maxOf(0, ASSESS_DAILY - (u.assessedByDate[today()] ?: 0)), "dailyQuota" to ASSESS_DAILY)
            }
            method == "GET" && path == "/assess/high-scores" -> mapOf("highScores" to user().best)
            method == "POST" && path == "/words/explain" -> user().let { explain(str("word"), str("sentence"), str("lessonId"), str("lessonMeaning"), str("lessonPhonetic")) }
            method == "GET" && path == "/words/book" -> user().let { u -> mapOf("items" to words.filter { it.userId == u.id }.map(::wordItem)) }
            method == "GET" && path == "/words/book/status" -> user().let { u ->
                val w = words.firstOrNull { it.userId == u.id && it.word == normalize(q["word"] ?: "") }
                mapOf("saved" to (w != null), "item" to w?.let(::wordItem))
            }
            method == "POST" && path == "/words/book" -> user().let { u ->
                val word = normalize(str("word"))
                if (word.isEmpty()) throw Fail(400, "单词不能为空", "invalid_word")
                val lessonId = str("lessonId")
                val (day, title) = lessons.firstOrNull { it.id == lessonId }?.let { it.day to it.title }
                    ?: customs[lessonId]?.let { 0 to (it.content?.get("title") as? String ?: it.titleEn) } ?: (0 to "")
                val stamp = now()
                val w = words.firstOrNull { it.userId == u.id && it.word == word }
                    ?: Word(nextId++, u.id, word, null, null, lessonId, day, title, stamp, stamp).also { words += it }
                w.phonetic = str("phonetic").ifBlank { null }
                w.meaning = str("meaning").ifBlank { null }
                w.lessonId = lessonId; w.lessonDay = day; w.lessonTitle = title; w.updatedAt = stamp
                mapOf("saved" to true, "item" to wordItem(w))
            }
            method == "DELETE" && parts.size == 3 && path.startsWith("/words/book/") -> user().let { u ->
                val w = words.firstOrNull { it.userId == u.id && it.id == parts[2].toIntOrNull() } ?: throw Fail(404, "生词不存在", "not_found")
                words.remove(w)
                mapOf("ok" to true, "deleted" to true)
            }
            else -> throw Fail(404, "接口不存在", "not_found")
        }
    }

    // ---- accounts ----

    private fun checkCaptcha(id: String, input: String) {
        val code = captchas.remove(id)
        if (code == null || !code.equals(input.trim(), ignoreCase = true)) throw Fail(400, "图片验证码错误，请重新输入", "bad_captcha")
    }

    private fun session(u: User): Map<String, Any?> {
        val token = UUID.randomUUID().toString()
        tokens[token] = u
        return mapOf("token" to token, "userId" to u.id, "nickname" to u.nickname)
    }

    private fun me(u: User) = mapOf(
        "id" to u.id, "phone" to u.identifier.takeIf { '@' !in it }, "email" to u.identifier.takeIf { '@' in it },
        "nickname" to u.nickname, "supportWechat" to seed["supportWechat"].asString, "daysLeft" to u.daysLeft,
    )

    private fun progress(u: User) = mapOf(
        "highestCompletedDay" to u.highestDay, "nextDay" to u.nextDay, "maxAvailableDay" to lessons.maxOf { it.day },
        "completedLessons" to u.completed.toList(), "tomorrowUnlocked" to false,
        "totalMinutes" to u.totalMinutes, "todayMinutes" to (u.minutesByDate[today()] ?: 0),
    )

    // ---- lessons and media ----

    private fun summary(l: Lesson) = mapOf("id" to l.id, "day" to l.day, "title" to l.title, "titleEn" to l.titleEn,
        "category" to l.category, "version" to l.version)

    private fun lessonById(id: String): Lesson? = lessons.firstOrNull { it.id == id }
        ?: customs[id]?.takeIf { it.status == "ready" || it.status == "generating_audio" }?.let(::customLesson)

    private fun ends(clips: List<ByteArray>): List<Double> {
        var t = 0.0
        return clips.map { t += Speech.seconds(it); t }
    }

    private fun detail(l: Lesson): Map<String, Any?> {
        val en = l.sentences.map { it["en"] as String }
        val base = "/lessons/${l.id}"
        val native = en.indices.map { "$base/native_${it + 1}.mp3?v=${l.version}" }
        val breakdown = en.indices.map { "$base/breakdown_${it + 1}.mp3?v=${l.version}" }
        return summary(l) + mapOf(
            "audioUrl" to "$base/native.mp3?v=${l.version}", "introAudioUrl" to "$base/intro.mp3?v=${l.version}",
            "breakdownAudioUrl" to "$base/output.mp3?v=${l.version}",
            "nativeSentenceEndTimes" to ends(en.map { Speech.pcm(it) }), "breakdownSentenceEndTimes" to ends(en.map { Speech.pcm(it, slow = true) }),
            "voice" to mapOf("audio" to mapOf("native" to "$base/native.mp3?v=${l.version}", "breakdown" to "$base/output.mp3?v=${l.version}",
                "nativeSentences" to native, "breakdownSentences" to breakdown)),
            "sentences" to l.sentences, "wordDict" to l.wordDict,
        )
    }

    /** WAV bytes for a media path, or null when [path] is not one. */
    private fun media(path: String): ByteArray? {
        if (!path.endsWith(".mp3")) return null
        val name = path.substringAfterLast('/').removeSuffix(".mp3")
        if (path.startsWith("/wordvoice/")) return Speech.wav(Speech.pcm(name.replace('_', ' ')))
        val parts = path.trim('/').split('/')
        if (parts.size != 3 || parts[0] != "lessons") throw Fail(404, "音频不存在", "not_found")
        val l = synchronized(this) { lessonById(parts[1]) } ?: throw Fail(404, "音频不存在", "not_found")
        val en = l.sentences.map { it["en"] as String }
        val n = name.substringAfter('_', "").toIntOrNull()?.takeIf { it in 1..en.size }
        val pcm = when {
            name == "native" -> en.map { Speech.pcm(it) }.reduce(ByteArray::plus)
            name == "output" -> en.map { Speech.pcm(it, slow = true) }.reduce(ByteArray::plus)
            name == "intro" -> Speech.pcm(l.intro)
            name.startsWith("native_") && n != null -> Speech.pcm(en[n - 1])
            name.startsWith("breakdown_") && n != null -> Speech.pcm(en[n - 1], slow = true)
            else -> throw Fail(404, "音频不存在", "not_found")
        }
        return Speech.wav(pcm)
    }

    // ---- custom lessons ----

    private fun create(u: User, requestId: String, titleEn: String, bodyEn: String, visibility: String): Map<String, Any?> {
        u.requests[requestId]?.let { return it }
        val used = u.createdByDate[today()] ?: 0
        if (used >= CUSTOM_DAILY) throw Fail(429, "今日制作次数已用完，明天再来吧", "custom_lesson_quota_exhausted")
        u.createdByDate[today()] = used + 1
        val title = titleEn.trim()
        val lines = bodyEn.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val problem = when {
            title.length !in 3..50 -> "标题需为 3-50 个字符"
            lines.size !in 2..10 -> "正文需为 2-10 句，每句一行"
            bodyEn.trim().length < 20 -> "正文至少 20 个字符"
            title.length + bodyEn.trim().length > 300 -> "标题和正文合计不能超过 300 个字符"
            (title + bodyEn).any { it.code !in 32..126 && it != '\n' } -> "只能使用英文字母、数字和常见英文标点"
            else -> null
        }
        if (problem != null) throw Fail(400, problem, "validation_failed")
        val c = Custom("custom_${nextId++}", u, title, lines.joinToString("\n"), if (visibility == "public") "public" else "private", now())
        customs[c.id] = c
        return mapOf("ok" to true, "id" to c.id, "status" to c.status, "dailyLimit" to CUSTOM_DAILY,
            "remainingToday" to CUSTOM_DAILY - used - 1).also { u.requests[requestId] = it }
    }

    /** One step of the life cycle per poll; "review" waits for publish. */
    private fun advance(c: Custom) {
        c.status = when (c.status) {
            "generating_content" -> "review".also { c.content = generate(c) }
            "pending" -> "generating_audio"
            "generating_audio" -> "ready"
            else -> return
        }
        c.updatedAt = now()
    }

    private fun job(c: Custom): Map<String, Any?> {
        val (kind, status, progress) = when (c.status) {
            "generating_content" -> Triple("content", "running", 30)
            "review", "pending" -> Triple("content", "succeeded", 100)
            "generating_audio" -> Triple("audio", "running", 60)
            "failed" -> Triple("content", "failed", 0)
            else -> Triple("audio", "succeeded", 100)
        }
        return mapOf("id" to "job_${c.id}", "kind" to kind, "stage" to c.status, "status" to status, "progress" to progress,
            "error" to c.error, "updatedAt" to c.updatedAt)
    }

    private fun generate(c: Custom): Map<String, Any?> {
        val dict = lessons.flatMap { it.wordDict.entries }.associate { it.key to it.value }
        val official = lessons.flatMap { it.sentences }
        val used = LinkedHashSet<String>()
        val sentences = c.bodyEn.lines().map { line ->
            val match = official.firstOrNull { (it["en"] as String).equals(line, ignoreCase = true) }
            val keys = dict.keys.filter { key -> Regex("\\b${Regex.escape(key)}\\b", RegexOption.IGNORE_CASE).containsMatchIn(line) }
            used += keys
            mapOf("en" to line,
                "cn" to (match?.get("cn") as String? ?: keys.joinToString("；") { "$it：${dict[it]?.get("meaning")}" }),
                "tutorialText" to (match?.get("tutorialText") ?: keys.takeIf { it.isNotEmpty() }?.let { "本句重点词：${it.joinToString("、")}" }),
                "keyWords" to (match?.get("keyWords") ?: keys))
        }
        return mapOf("title" to c.titleEn, "category" to CUSTOM_CATEGORY,
            "introText" to "This lesson, ${c.titleEn}, has ${sentences.size} sentences. Listen first, then read along.",
            "sentences" to sentences,
            "words" to used.map { mapOf("word" to it, "phonetic" to dict[it]?.get("phonetic"), "meaning" to dict[it]?.get("meaning")) })
    }

    @Suppress("UNCHECKED_CAST")
    private fun customLesson(c: Custom): Lesson {
        val content = c.content ?: error("no content")
        val sentences = content["sentences"] as List<Map<String, Any?>>
        val dict = (content["words"] as List<Map<String, String?>>).associate { it["word"]!! to mapOf("phonetic" to it["phonetic"], "meaning" to it["meaning"]) }
        return Lesson(c.id, 0, content["title"] as String, c.titleEn, content["category"] as String, 1,
            content["introText"] as String, sentences, dict)
    }

    private fun owned(u: User, id: String): Custom {
        val c = customs[id] ?: throw Fail(404, "课程不存在", "not_found")
        if (c.owner !== u) throw Fail(403, "无权操作该课程", "forbidden")
        return c
    }

    private fun customSummary(c: Custom, u: User) = mapOf(
        "id" to c.id, "titleEn" to c.titleEn, "bodyEn" to c.bodyEn, "title" to c.content?.get("title"), "status" to c.status,
        "visibility" to c.visibility, "rejectReason" to c.rejectReason, "ownerId" to c.owner.id, "ownerNickname" to c.owner.nickname,
        "createdAt" to c.createdAt, "sentenceCount" to c.bodyEn.lines().size, "favoriteCount" to favorites.count { it.second == c.id },
        "favorited" to if ((u.id to c.id) in favorites) 1 else 0, "jobKind" to job(c)["kind"],
    )

    // ---- assessment ----

    private fun assess(u: User, text: String, audio: String, audioHash: String, lessonId: String, idx: Int): Map<String, Any?> {
        val pcm = runCatching { Base64.getDecoder().decode(audio) }.getOrNull() ?: throw Fail(400, "音频格式错误", "bad_audio")
        if (pcm.size < 16_000 * 2 * 3 / 10) throw Fail(400, "录音过短，请重新录制", "audio_too_short")
        if (hash(audio) != audioHash) throw Fail(400, "音频校验失败，请重试", "bad_hash")
        val key = "$lessonId|$idx"
        u.results["$key|$audioHash"]?.let { return response(u, it, cached = true, newHigh = false) }
        val count = u.assessedByDate[today()] ?: 0
        if (count >= ASSESS_DAILY) throw Fail(429, "今日测评次数已用完", "quota_exhausted")
        u.assessedByDate[today()] = count + 1
        val core = Assessor.score(text, pcm, Speech.seconds(Speech.pcm(text))) + ("audioHash" to audioHash)
        u.results["$key|$audioHash"] = core
        u.latest[key] = core
        val overall = core["overall"] as Int
        val newHigh = idx == -1 && overall > (u.best[lessonId] ?: -1)
        if (newHigh) u.best[lessonId] = overall
        return response(u, core, cached = false, newHigh = newHigh)
    }

    private fun response(u: User, core: Map<String, Any?>, cached: Boolean, newHigh: Boolean) = core - "audioHash" + mapOf(
        "cached" to cached, "isNewHighScore" to newHigh,
        "remainingToday" to maxOf(0, ASSESS_DAILY - (u.assessedByDate[today()] ?: 0)), "dailyQuota" to ASSESS_DAILY,
    )

    // ---- words ----

    private fun explain(word: String, sentence: String, lessonId: String, lessonMeaning: String, lessonPhonetic: String): Map<String, Any?> {
        val w = normalize(word)
        val all = lessonById(lessonId)?.let { listOf(it) + lessons } ?: lessons
        val entry = all.firstNotNullOfOrNull { l -> l.wordDict.entries.firstOrNull { normalize(it.key) == w }?.value }
        val sentenceCn = all.flatMap { it.sentences }.firstOrNull { (it["en"] as String).equals(sentence.trim(), ignoreCase = true) }?.get("cn") as String?
        val general = entry?.get("meaning") ?: lessonMeaning.ifBlank { null }
        return mapOf("word" to w, "phonetic" to (entry?.get("phonetic") ?: lessonPhonetic.ifBlank { null }),
            "generalMeaning" to general, "contextualMeaning" to sentenceCn,
            "contextExplanation" to if (sentence.isNotBlank() && (general != null || sentenceCn != null)) {
                "“$w” 在 “${sentence.trim()}” 中" + (general?.let { "取 $it 之意" } ?: "") + (sentenceCn?.let { "，整句意为：$it" } ?: "")
            } else null)
    }

    private fun wordItem(w: Word) = mapOf("id" to w.id, "word" to w.word, "phonetic" to w.phonetic, "meaning" to w.meaning,
        "lessonId" to w.lessonId, "lessonDay" to w.lessonDay, "lessonTitle" to w.lessonTitle, "createdAt" to w.createdAt, "updatedAt" to w.updatedAt)

    private fun normalize(w: String) = w.trim().lowercase().replace('’', '\'').trim { !it.isLetterOrDigit() }

    companion object {
        private const val ASSESS_DAILY = 20
        private const val CUSTOM_DAILY = 1
        private const val CUSTOM_CATEGORY = "自制课程"
        private val BEIJING = ZoneOffset.ofHours(8)

        private fun today() = LocalDate.now(BEIJING).toString()
        private fun now() = OffsetDateTime.now(BEIJING).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"))
        private fun hash(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        /** Serves on this machine's loopback, on the port given (8080 by default), until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ReplacementServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println("TingSeek replacement server at ${server.baseUrl}")
        }
    }
}
