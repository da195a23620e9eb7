/*
 * Account-settings rows and confirmation dialogs that keep no state of their own and act through
 * MutableState holders passed in by the caller. A row's click only sets a flag such as
 * confirmOpen, logoutOpen or deleteInputOpen. The matching dialog reads that same flag to decide
 * whether to show, so the caller must hand one shared state instance to both the row and its
 * dialog. The delete dialog also takes its buttons from the caller, so the deletion work itself is
 * not done here.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont

// ============================================================================
// 设置项
// ============================================================================

@Composable
fun CacheRow(
    cacheSize: MutableLongState,
    clearing: MutableState<Boolean>,
    confirmOpen: MutableState<Boolean>
) {
    // The size is read from cacheSize.longValue during composition, so the row redraws whenever
    // the caller writes a new byte count.
    SettingsRow(
        title = "音频缓存",
        value = formatCacheSize(cacheSize.longValue)
    )
    // While clearing is true the title changes and the click does nothing, so a second
    // confirmation cannot open mid-clear; clearing must be reset by whoever set it.
    SettingsRow(
        title = if (clearing.value) "清理中…" else "一键清空音频缓存",
        sub = "清空后再次播放会重新下载",
        onClick = { if (!clearing.value) confirmOpen.value = true }
    )
}

@Composable
fun LogoutRow(logoutOpen: MutableState<Boolean>) {
    // This only opens the dialog; the actual logout runs in LogoutConfirmDialog's confirm button.
    SettingsRow(
        title = "退出账号",
        sub = "切换其他账号，保留该账号在本系统的所有数据",
        onClick = { logoutOpen.value = true }
    )
}

@Composable
fun DeleteRow(
    deleteText: MutableState<String>,
    deleteInputOpen: MutableState<Boolean>
) {
    // Clearing deleteText before opening makes the dialog's input start empty on every attempt
    // instead of keeping earlier typing.
    SettingsRow(
        title = "注销账号",
        sub = "永久删除个人学习数据与会员权益",
        danger = true,
        onClick = {
            deleteText.value = ""
            deleteInputOpen.value = true
        }
    )
}

@Composable
fun ColumnScope.IcpLink() {
    // The handler is read here during composition because a composition local cannot be read
    // inside the non-composable click lambda.
    val uriHandler = LocalUriHandler.current
    // runCatching swallows any exception from openUri, so a failure to open leaves the screen
    // unchanged instead of crashing.
    Text(
        text = "工信部备案：闽ICP备XXXXXXXX号-X",
        color = Ting.textTertiary,
        fontSize = TingFont.caption1,
        modifier = Modifier.clickable {
            // 打开失败时静默忽略
            runCatching { uriHandler.openUri("https://beian.miit.gov.cn/") }
        }
    )
}

// ============================================================================
// 退出登录确认对话框
// ============================================================================

@Composable
fun LogoutConfirmDialog(
    appState: AppState,
    logoutOpen: MutableState<Boolean>
) {
    if (logoutOpen.value) {
        // The confirm button closes the dialog first, then calls appState.logout(), then shows the
        // toast; cancel and outside taps only clear the flag.
        AlertDialog(
            onDismissRequest = { logoutOpen.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        logoutOpen.value = false
                        appState.logout()
                        Toaster.show("已退出账号")
                    }
                ) {
                    Text("退出")
                }
            },
            dismissButton = {
                TextButton(onClick = { logoutOpen.value = false }) {
                    Text("取消")
                }
            },
            title = { Text("退出账号") },
            text = { Text("退出后需要重新登录，本设备下次登录该账号时数据仍在。") }
        )
    }
}

// ============================================================================
// 注销账号对话框
// ============================================================================

@Composable
fun DeleteConfirmDialog(
    deleteText: MutableState<String>,
    deleteInputOpen: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit
) {
    if (deleteInputOpen.value) {
        // Closing is allowed only while deleting is false, which keeps the dialog up until the
        // caller's delete work ends.
        AlertDialog(
            // 注销进行中不允许关闭
            onDismissRequest = { if (!deleting.value) deleteInputOpen.value = false },
            confirmButton = confirmButton,
            dismissButton = dismissButton,
            title = { Text("确认注销账号") },
            text = { DeleteAccountDialogText(deleteText) }
        )
    }
}
