package com.talvitro.tingseek.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.ui.theme.Ting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Confirm button of the account deletion dialog: it only proceeds once the user has typed "delete".
@Composable
internal fun DeleteAccountConfirmButton(
    scope: CoroutineScope,
    appState: AppState,
    deleting: MutableState<Boolean>,
    confirmInput: MutableState<String>,
    showDeleteDialog: MutableState<Boolean>,
) {
    // The input is trimmed and lowercased before comparing, so " DELETE " is accepted but
    // "deleted" is not.
    TextButton(
        onClick = {
            if (confirmInput.value.trim().lowercase() == "delete") {
                // Raised before launching so the button disables at once and a second tap can't
                // start another deletion.
                deleting.value = true
                // The finally block clears `deleting` on success, failure or cancellation alike,
                // so the buttons never stay disabled.
                scope.launch {
                    try {
                        // Closes the dialog only when the server confirms; on a failure it stays
                        // open while the finally block re-enables the buttons.
                        confirmDeleteAccount(appState, deleting, showDeleteDialog)
                    } finally {
                        deleting.value = false
                    }
                }
            } else {
                // Wrong input leaves the dialog open with its text intact.
                Toaster.show("请输入 delete 确认注销")
            }
        },
        enabled = !deleting.value,
    ) {
        Text(if (deleting.value) "注销中…" else "确认注销", color = Ting.low)
    }
}

@Composable
internal fun DeleteAccountCancelButton(
    deleting: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
) {
    // Disabled during deletion, matching DeleteConfirmDialog, which ignores dismiss requests then.
    TextButton(
        onClick = { showDeleteDialog.value = false },
        enabled = !deleting.value,
    ) {
        Text("取消")
    }
}

// The clear-cache dialog can't be dismissed while clearing is in progress.
internal fun dismissClearCacheDialog(
    clearing: MutableState<Boolean>,
    showClearCacheDialog: MutableState<Boolean>,
) {
    if (!clearing.value) {
        showClearCacheDialog.value = false
    }
}

@Composable
internal fun ClearCacheConfirmButton(
    scope: CoroutineScope,
    clearing: MutableState<Boolean>,
    showClearCacheDialog: MutableState<Boolean>,
    cacheSize: MutableLongState,
) {
    // The dialog closes before `clearing` is raised. The progress then shows in CacheRow's title,
    // which also blocks reopening.
    TextButton(
        onClick = {
            showClearCacheDialog.value = false
            clearing.value = true
            scope.launch {
                try {
                    // Measures the cache again after clearing, so the row shows what remains.
                    clearAudioCache(cacheSize, clearing)
                } finally {
                    clearing.value = false
                }
            }
        },
        enabled = !clearing.value,
    ) {
        Text("清除")
    }
}

@Composable
internal fun ClearCacheCancelButton(
    clearing: MutableState<Boolean>,
    showClearCacheDialog: MutableState<Boolean>,
) {
    // Disabled while clearing, matching dismissClearCacheDialog.
    TextButton(
        onClick = { showClearCacheDialog.value = false },
        enabled = !clearing.value,
    ) {
        Text("取消")
    }
}

/**
 * Negative input takes the KB branch too. For example, -2048 shows "-2 KB".
 */
internal fun formatCacheSize(bytes: Long): String {
    if (bytes < 1048576L) {
        return "${bytes / 1024L} KB"
    }
    // Below 1 MiB the size is whole KB, truncated, so 1500 bytes shows "1 KB". From 1048576 up it
    // is MB to one decimal, so 1572864 bytes shows "1.5 MB". String.format uses the default
    // locale, which may print a comma as the decimal mark.
    return String.format("%.1f MB", bytes / 1048576.0)
}
