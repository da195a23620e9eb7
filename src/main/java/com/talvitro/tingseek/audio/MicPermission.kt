/*
 * Wraps the RECORD_AUDIO runtime permission in one suspending call. The host Activity first calls
 * bind to supply a launcher. request stores a continuation in pending, fires the launcher and
 * suspends. The host then passes the dialog result to onResult, which resumes that continuation.
 * The object-wide fields hold a single outstanding request, so a second caller is turned away
 * rather than queued.
 */
package com.talvitro.tingseek.audio

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 麦克风授权的唯一入口。这里不注册启动器：宿主 Activity 通过 [bind] 把
 * 发起系统弹窗的回调交进来，收到结果后调用 [onResult]，销毁时调用 [unbind]。
 */
object MicPermission {

    /** 麦克风授权结果。 */
    enum class Result { Granted, Denied, PermanentlyDenied }

    /**
     * Held weakly so a destroyed Activity is not kept alive; it is read only after a denial, to
     * check the rationale flag.
     */
    private var activity: WeakReference<Activity>? = null
    private var launch: (() -> Unit)? = null
    private var pending: CancellableContinuation<Boolean>? = null

    fun bind(activity: Activity, launch: () -> Unit) {
        this.activity = WeakReference(activity)
        this.launch = launch
    }

    /**
     * 按 ref 比对：只有传入的正是当前绑定的 Activity 时才卸绑，
     * 避免把之后新绑定的启动器清掉。
     */
    fun unbind(activity: Activity) {
        if (this.activity?.get() != activity) return
        this.activity = null
        this.launch = null
    }

    /** 宿主收到授权结果时调用。没有挂起的请求时结果直接丢弃。 */
    fun onResult(granted: Boolean) {
        val c = pending ?: return
        // Cleared before resuming, so a repeated onResult finds nothing pending and returns.
        pending = null
        // A cancelled continuation is no longer active, so its late result is dropped instead of
        // resumed.
        if (c.isActive) c.resume(granted)
    }

    /**
     * 已授权立即返回。否则单飞走一次系统弹窗：已有请求在等时直接报 Denied，
     * 没有绑定启动器时报 PermanentlyDenied。被拒后按是否还应显示说明
     * 区分 Denied 与 PermanentlyDenied；拿不到 Activity 时报 Denied。
     */
    suspend fun request(context: Context): Result {
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED) return Result.Granted
        // A concurrent caller gets Denied without opening a second dialog.
        if (pending != null) return Result.Denied
        val l = launch ?: return Result.PermanentlyDenied
        val granted = suspendCancellableCoroutine<Boolean> { c ->
            pending = c
            // The identity check keeps a cancelled request from clearing a newer request's
            // continuation.
            c.invokeOnCancellation { if (pending === c) pending = null }
            // The launcher runs after pending is set, so even a result delivered synchronously
            // finds the continuation.
            l()
        }
        if (granted) return Result.Granted
        val activity = activity?.get() ?: return Result.Denied
        // After a denial, no rationale to show is treated as the permanent "don't ask again"
        // state.
        return if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.RECORD_AUDIO
            )) Result.Denied else Result.PermanentlyDenied
    }
}
