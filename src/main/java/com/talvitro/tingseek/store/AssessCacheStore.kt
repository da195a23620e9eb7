/*
 * Stores assessment results as JSON files, one per user, lesson and sentence slot, in a directory
 * created by init, which must run before any other call. load returns a cached result only when
 * its stored audio hash equals the caller's hash, while loadLatest skips that check. isStale
 * compares the recording's modification time with the cache file's. deleteAllForUser removes files
 * by their user name prefix.
 */
package com.talvitro.tingseek.store

import android.content.Context
import com.google.gson.Gson
import com.talvitro.tingseek.net.AssessCore
import java.io.File

/**
 * 发音评测结果缓存：
 * 按「用户+课程+维度」各存一份最新结果，并带上录音哈希 [AssessCore.audioHash]，
 * 读取时只有当前录音哈希与缓存一致才视作有效。
 *
 * 维度 sentenceIdx ≥0 为第几句（文件名内 s<idx>），<0 为本课总评（overall）。
 */
object AssessCacheStore {

    private val gson = Gson()
    private lateinit var dir: File

    fun init(context: Context) {
        dir = File(context.applicationContext.filesDir, "AssessCache").apply { mkdirs() }
    }

    /**
     * Maps '/' and ':' to '_', so "u:1" becomes "u_1" and each ID stays one file name segment.
     */
    private fun safe(s: String) = s.replace('/', '_').replace(':', '_')
    private fun comp(idx: Int) = if (idx >= 0) "s$idx" else "overall"
    private fun file(userId: String, lessonId: String, idx: Int) =
        File(dir, "${safe(userId)}_${safe(lessonId)}_${comp(idx)}.json")

    fun load(userId: String, lessonId: String, sentenceIdx: Int, audioHash: String): AssessCore? {
        val f = file(userId, lessonId, sentenceIdx)
        if (!f.exists()) return null
        // Unreadable or malformed JSON yields null, just like a missing file.
        val core = runCatching { gson.fromJson(f.readText(), AssessCore::class.java) }.getOrNull() ?: return null
        return core.takeIf { it.audioHash == audioHash }
    }

    /** 读最新缓存（不校验 hash）。 */
    fun loadLatest(userId: String, lessonId: String, sentenceIdx: Int): AssessCore? {
        val f = file(userId, lessonId, sentenceIdx)
        if (!f.exists()) return null
        return runCatching { gson.fromJson(f.readText(), AssessCore::class.java) }.getOrNull()
    }

    fun savedAt(userId: String, lessonId: String, sentenceIdx: Int): Long? {
        val f = file(userId, lessonId, sentenceIdx)
        return if (f.exists()) f.lastModified() else null
    }

    /** 本地录音是否比该缓存结果更新（即录音已改动、缓存过期）。 */
    fun isStale(userId: String, lessonId: String, sentenceIdx: Int, recording: File?): Boolean {
        // With no cache file the result is never stale; otherwise only a newer recording timestamp
        // marks it stale.
        val at = savedAt(userId, lessonId, sentenceIdx) ?: return false
        return recording != null && recording.exists() && recording.lastModified() > at
    }

    fun save(core: AssessCore, userId: String, lessonId: String, sentenceIdx: Int) {
        // Write failures are swallowed, so callers get no signal when caching fails.
        runCatching { file(userId, lessonId, sentenceIdx).writeText(gson.toJson(core)) }
    }

    /** 删除该用户的全部评测缓存。 */
    fun deleteAllForUser(userId: String) {
        val prefix = "${safe(userId)}_"
        dir.listFiles()?.forEach { if (it.name.startsWith(prefix)) it.delete() }
    }
}
