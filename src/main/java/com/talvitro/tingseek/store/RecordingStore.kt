/*
 * Maps each user, lesson and kind to one file in an app-private Recordings folder, so init must
 * run before any other call or the shared dir is unset. Save moves a temp recording into that
 * slot, existing also accepts an .m4a name, and deleteAllForUser clears files by name prefix.
 */
package com.talvitro.tingseek.store

import android.content.Context
import java.io.File

/**
 * 录音本地存储管理器
 * 录音以用户 ID 命名，一个用户每个课每个维度只保存一份
 * 不同用户互不影响，切换用户后各自管理自己的录音
 */
object RecordingStore {
    private lateinit var dir: File

    fun init(context: Context) {
        dir = File(context.applicationContext.filesDir, "Recordings").apply { mkdirs() }
    }

    /** 将 userId 中的 : 和 / 替换为安全字符 */
    private fun safe(userId: String) = userId.replace('/', '_').replace(':', '_')

    fun file(userId: String, lessonId: String, kind: RecKind): File {
        val uid = safe(userId)
        val lid = safe(lessonId)
        // Both ids are sanitized, so user "a:b" and lesson "L/1" give "a_b_L_1_<comp>.wav".
        return File(dir, "${uid}_${lid}_${kind.comp}.wav")
    }

    fun existing(userId: String, lessonId: String, kind: RecKind): File? {
        val f = file(userId, lessonId, kind)
        if (f.exists()) return f
        val fm = File(dir, "${safe(userId)}_${safe(lessonId)}_${kind.comp}.m4a")
        if (fm.exists()) return fm
        return null
    }

    fun save(temp: File, userId: String, lessonId: String, kind: RecKind): File? {
        val dest = file(userId, lessonId, kind)
        return try {
            if (dest.exists()) dest.delete()
            // If renameTo fails, the temp is copied over dest and then deleted; any exception
            // returns null.
            if (temp.renameTo(dest)) dest else { temp.copyTo(dest, overwrite = true); temp.delete(); dest }
        } catch (_: Exception) { null }
    }

    /** 删除指定用户的全部录音 */
    fun deleteAllForUser(userId: String) {
        val prefix = "${safe(userId)}_"
        dir.listFiles()?.filter { it.name.startsWith(prefix) }?.forEach { it.delete() }
    }
}
