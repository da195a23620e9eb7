/*
 * Deletes the account on the server. On success it closes the dialog, wipes this user's local
 * recordings and assessment cache, and logs out. On failure it only clears the deleting flag and
 * toasts the error message.
 */
package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState

import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.store.AssessCacheStore
import com.talvitro.tingseek.store.RecordingStore

internal suspend fun confirmDeleteAccount(
    app: AppState,
    deleting: MutableState<Boolean>,
    showDelete: MutableState<Boolean>,
) {
    runCatching { ApiClient.deleteAccount() }.onSuccess {
        deleting.value = false
        showDelete.value = false
        // Runs before logout so the id is read first, and is skipped when no user is loaded.
        app.me?.id?.let {
            RecordingStore.deleteAllForUser(it)
            AssessCacheStore.deleteAllForUser(it)
        }
        app.logout()
        Toaster.show("账号已注销")
    }.onFailure { throwable ->
        deleting.value = false
        // A null exception message falls back to a fixed hint.
        Toaster.show("注销失败：" + (throwable.message ?: "请检查网络后重试"))
    }
}
