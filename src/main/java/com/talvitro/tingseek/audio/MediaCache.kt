/*
 * Keeps lesson audio on disk under the app cache directory, with each file named by a hash of its
 * URL. URLs whose path starts with /lessons/<id>/ and that carry a version are official assets,
 * stored under official/<id>/<version>. playbackUrl and materializedFile return a local file when
 * one exists; otherwise prefetch downloads in the background, and materializedFile downloads and
 * waits. Version numbers live in SharedPreferences, and a download whose version is no longer
 * current when it finishes is discarded. init must run before any other member.
 */
package com.talvitro.tingseek.audio

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * LRU disk cache for lesson audio. Stream once -> later plays hit local file.
 */
object MediaCache {

    /**
     * 300 * 1024 * 1024 = 314,572,800 bytes, counted across every finished file in the tree.
     */
    private const val MAX_BYTES = 300L * 1024 * 1024 // keep up to ~300 MB
    private lateinit var dir: File
    private lateinit var versionPrefs: SharedPreferences
    private val http = OkHttpClient()
    /**
     * Read and written only under synchronized(inFlight), so one URL is never prefetched twice at
     * once.
     */
    private val inFlight = HashSet<String>() // keys being downloaded now
    /**
     * SupervisorJob keeps one failed download from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private data class OfficialAsset(val lessonId: String, val version: Int)

    fun init(context: Context) {
        dir = File(context.applicationContext.cacheDir, "audiocache").also { it.mkdirs() }
        versionPrefs = context.applicationContext.getSharedPreferences("official_course_versions", Context.MODE_PRIVATE)
    }

    private fun key(url: String): String {
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray())
            .joinToString("") { "".format(it) }
        // For example, ".../clip.mp3?t=1" gives "mp3?t=1", then "mp3". A URL with no dot gives
        // "bin".
        val ext = url.substringAfterLast('.', "bin").substringBefore('?').take(6)
        return "$hash.$ext"
    }

    /**
     * runCatching turns a malformed URI into null, and the inner returns leave the whole function
     * with null.
     */
    private fun officialAsset(url: String): OfficialAsset? = runCatching {
        val uri = URI(url)
        // Captures the first segment after /lessons/, and a trailing slash must follow it.
        val lessonId = Regex("""^/lessons/([^/]+)/""").find(uri.path)?.groupValues?.get(1)
            ?: return null
        val version = (uri.rawQuery ?: "").split(*charArrayOf()).firstNotNullOfOrNull { pair ->
            val parts = pair.split(*charArrayOf(), limit = 2)
            if (parts.size == 2 && parts[0] == "") parts[1].toIntOrNull() else null
        } ?: return null
        OfficialAsset(lessonId, version)
    }.getOrNull()

    /**
     * Official files go to dir/official/<lessonId>/<version>/.
     */
    private fun officialDir(asset: OfficialAsset) = File(File(dir, "official"), asset.lessonId).let { File(it, asset.version.toString()) }

    private fun localFile(url: String): File {
        val asset = officialAsset(url)
        return if (asset == null) File(dir, key(url)) else File(officialDir(asset), key(url))
    }

    fun reconcileOfficialVersions(versions: Map<String, Int>) {
        versions.forEach { (lessonId, version) -> syncOfficialVersion(lessonId, version) }
    }

    fun syncOfficialVersion(lessonId: String, version: Int) {
        val pref = "lesson:$lessonId"
        // A lesson with no stored value reads Int.MIN_VALUE, so its first sync clears the folder
        // and records the version.
        if (versionPrefs.getInt(pref, Int.MIN_VALUE) == version) return
        // Removes every version folder of the lesson, the new version's folder included.
        File(File(dir, "official"), lessonId).deleteRecursively()
        versionPrefs.edit().putInt(pref, version).apply()
    }

    private fun isCurrent(asset: OfficialAsset?): Boolean =
        asset == null || versionPrefs.getInt("lesson:${asset.lessonId}", asset.version) == asset.version

    fun cachedFile(url: String): File? = localFile(url).takeIf { it.exists() }

    /** Playback URL: local file:// once cached, else prefetch and stream remote. */
    fun playbackUrl(remote: String): String {
        // Local paths and file: URIs are passed through unchanged.
        if (remote.startsWith("file:") || remote.startsWith("/")) return remote
        val cached = cachedFile(remote)
        if (cached != null) {
            // Refreshes mtime so trimIfNeeded evicts this file last.
            cached.setLastModified(System.currentTimeMillis()) // LRU touch
            return cached.toURI().toString()
        }
        // This play streams from the network, and a later play resolves to the downloaded file.
        prefetch(remote)
        return remote
    }

    /** Kick off background download so the next play of this clip is local. No-op if cached or not http. */
    fun prefetch(remote: String) {
        if (!remote.startsWith("http")) return
        if (cachedFile(remote) != null) return
        val k = key(remote)
        val officialAsset = officialAsset(remote)
        // add returns false when the key is already in flight, which makes the check and the claim
        // one atomic step.
        synchronized(inFlight) { if (!inFlight.add(k)) return }
        scope.launch {
            // The temp file sits at the top level whatever the asset, and its .part suffix keeps
            // trimIfNeeded from counting or deleting it.
            val tmp = File(dir, "$k.part")
            runCatching {
                http.newCall(Request.Builder().url(remote).build()).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("http ${resp.code}")
                    resp.body!!.byteStream().use { input ->
                        FileOutputStream(tmp).use { out -> input.copyTo(out) }
                    }
                }
                // An empty body, or a lesson version that changed during the download, throws the
                // result away.
                if (tmp.length() <= 0 || !isCurrent(officialAsset)) {
                    tmp.delete()
                } else if (officialAsset != null) {
                    // Removes the lesson's folders for other versions before the current one is
                    // filled.
                    File(File(dir, "official"), officialAsset.lessonId).listFiles { f -> f.name != officialAsset.version.toString() }?.forEach { it.deleteRecursively() }
                    tmp.parentFile?.mkdirs()
                    localFile(remote).also { it.parentFile?.mkdirs() }.let { tmp.renameTo(it) }
                } else {
                    tmp.renameTo(localFile(remote))
                }
            }.onFailure { tmp.delete() }
            // Runs after success or failure, so a later call can try again.
            synchronized(inFlight) { inFlight.remove(k) }
            trimIfNeeded()
        }
    }

    /**
     * Returns an existing file or throws, and never returns a path that is missing.
     */
    suspend fun materializedFile(remote: String): File = withContext(Dispatchers.IO) {
        cachedFile(remote)?.also { it.setLastModified(System.currentTimeMillis()) }?.let { return@withContext it }
        if (!remote.startsWith("http")) {
            val local = if (remote.startsWith("file:")) File(URI(remote)) else File(remote)
            check(local.exists()) { "原版音频不完整" }
            return@withContext local
        }
        val finalFile = localFile(remote).also { it.parentFile?.mkdirs() }
        // The .export.part name stays apart from prefetch's temp file, and it still ends in .part,
        // so trimming skips it.
        val part = File(dir, "${key(remote)}.export.part")
        val asset = officialAsset(remote)
        try {
            http.newCall(Request.Builder().url(remote).build()).execute().use { response ->
                if (!response.isSuccessful) error("原版音频下载失败 (${response.code})")
                val body = response.body ?: error("原版音频下载失败")
                body.byteStream().use { input -> FileOutputStream(part).use { output -> input.copyTo(output) } }
            }
            check(part.length() > 0) { "原版音频内容为空" }
            check(isCurrent(asset)) { "课程音频版本已更新，请重试" }
            // If the rename fails, the data is copied instead and the temp file is removed.
            if (!part.renameTo(finalFile)) {
                part.copyTo(finalFile, overwrite = true)
                part.delete()
            }
            trimIfNeeded()
            finalFile
        } catch (e: Exception) {
            // Any failure removes the partial file before the exception goes on to the caller.
            part.delete()
            throw e
        }
    }

    private fun trimIfNeeded() {
        val files = dir.walkTopDown()
            .filter { it.isFile && !it.name.endsWith(".part") }
            .toList()
        var total = files.sumOf { it.length() }
        if (total <= MAX_BYTES) return
        // Deletes the oldest files first until the total fits, and a failed delete subtracts
        // nothing. With 320 MB cached, deleting a 15 MB file leaves 305 MB, still over the limit,
        // and deleting a 10 MB file brings it to 295 MB, where trimming stops.
        files.sortedBy { it.lastModified() }.forEach { if (total > MAX_BYTES) total -= it.length().let { l -> if (it.delete()) l else 0L } else return }
    }

    /**
     * Unlike trimIfNeeded, this counts .part files too.
     */
    fun totalBytes(): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    fun clear() {
        dir.deleteRecursively()
        dir.mkdirs()
        // Clearing the versions makes the next sync of each lesson record it again.
        versionPrefs.edit().clear().apply()
    }
}
