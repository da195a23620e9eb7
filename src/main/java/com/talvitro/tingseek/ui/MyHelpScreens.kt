package com.talvitro.tingseek.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.TingSize
import com.talvitro.tingseek.ui.theme.pageBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The "me" screen: settings groups, legal links, a version and copyright footer,
// an overlay while the account is being deleted, and the confirmation dialogs.
@Composable
fun MyScreen(
    app: AppState,
    onBack: () -> Unit,
) {
    // This scope belongs to the composition and goes only to the delete and clear-cache confirm
    // buttons, so any coroutine they start in it is cancelled when MyScreen leaves the screen.
    val scope = rememberCoroutineScope()
    // Each flag survives recomposition but is reset to false when the screen is entered again;
    // each dialog below is composed only while its own flag is true.
    val showLogoutDialog = remember { mutableStateOf(false) }
    val showDeleteAccountDialog = remember { mutableStateOf(false) }
    val showClearAudioCacheDialog = remember { mutableStateOf(false) }
    // One text state is shared by DeleteRow, the dialog's input field and
    // DeleteAccountConfirmButton, so all three see the same typed value.
    val deleteAccountText = remember { mutableStateOf("") }
    val deletingAccount = remember { mutableStateOf(false) }
    val clearingAudioCache = remember { mutableStateOf(false) }
    // Shows 0 until the effect below writes the measured size; the long-specialised state stores
    // the number without boxing it.
    val audioCacheBytes = remember { mutableLongStateOf(0L) }
    // Measure the audio cache once, off the main thread.
    LaunchedEffect(
        Unit
    ) {
        // Keyed on Unit, so it runs once per entry into composition and not on recomposition;
        // ClearCacheConfirmButton also receives audioCacheBytes.
        audioCacheBytes.longValue = withContext(Dispatchers.IO) {
            loadAudioCacheBytes()
        }
    }
    LaunchedEffect(Unit) {
        // Also runs once per entry; LegalRows reads app.termsUrl and app.privacyUrl on every
        // composition rather than receiving anything from this call.
        app.loadLegalLinksIfNeeded()
    }
    val bg = Modifier.fillMaxSize().pageBackground()
    Box(
        modifier = bg
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            PageTopBar(
                title = "\u6211\u7684",
                onBack = onBack,
            )
            Column(
                modifier = Modifier.fillMaxSize().padding(TingSize.pageGutter),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                SettingsGroup {
                    CacheRow(
                        audioCacheBytes,
                        clearingAudioCache,
                        showClearAudioCacheDialog
                    )
                }
                LegalRows(
                    termsUrl = app.termsUrl,
                    privacyUrl = app.privacyUrl,
                )
                SettingsGroup {
                    LogoutRow(
                        showLogoutDialog
                    )
                }
                SettingsGroup {
                    DeleteRow(
                        deleteAccountText,
                        showDeleteAccountDialog
                    )
                }
                // This is the only weighted child of the padded column, so it takes all leftover
                // height and pushes the footer to the bottom; on a short screen it shrinks toward
                // zero.
                Spacer(
                    modifier = Modifier.weight(1f)
                )
                val ctx = LocalContext.current
                // Computed once while the screen stays composed; an exception such as
                // NameNotFoundException from getPackageInfo gives a dash, and the elvis operator
                // covers a null versionName.
                val version = remember {
                    try {
                        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
                    } catch (_: Throwable) {
                        "—"
                    }
                } ?: "—"
                val uriHandler = LocalUriHandler.current
                // Captures the enclosing ColumnScope so the click lambda below can pass it to
                // openIcpRecord.
                val columnScope = this
                val icpClick = {
                    openIcpRecord(
                        columnScope,
                        uriHandler
                    )
                }
                val footerModifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)
                Column(
                    modifier = footerModifier,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(
                        text = "TingSeek $version",
                        color = Ting.text3,
                        fontSize = TingFont.footnote
                    )
                    Text(
                        text = "©2026 TingSeek \u7248\u6743\u6240\u6709",
                        color = Ting.text3,
                        fontSize = TingFont.footnote
                    )
                    // clickable comes before padding, so the 4dp of vertical padding is part of
                    // the tap target and makes the small footnote easier to hit.
                    val icp = Modifier.clickable { icpClick.invoke() }.padding(vertical = 4.dp)
                    Text(
                        text = "\u8c6bICP\u59072026040890\u53f7-2A",
                        modifier = icp,
                        color = Ting.text3,
                        fontSize = TingFont.footnote,
                    )
                }
            }
        }
        // Drawn after the Column inside the same Box, so it sits on top of the page; the scrim
        // fills the Box and the rounded card is centred in it.
        if (deletingAccount.value) {
            val scrim = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
            Box(
                modifier = scrim,
                contentAlignment = Alignment.Center
            ) {
                val card = Modifier
                    .background(
                        color = Ting.surface,
                        shape = RoundedCornerShape(16.dp),
                    )
                    .padding(24.dp)
                Column(
                    modifier = card,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        color = Ting.primary,
                    )
                    Text(
                        text = "\u6b63\u5728\u6ce8\u9500\u8d26\u53f7\u2026",
                        color = Ting.text2,
                        fontSize = TingFont.footnote
                    )
                }
            }
        }
    }
    // The dialogs sit outside the Box; AlertDialog opens in its own window, so where it appears in
    // this tree does not affect the page layout.
    if (showLogoutDialog.value) {
        val onDismiss = {
            dismissLogoutDialog(
                showLogoutDialog
            )
        }
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                LogoutConfirmButton(
                    app,
                    showLogoutDialog
                )
            },
            dismissButton = {
                LogoutDismissButton(
                    showLogoutDialog
                )
            },
            title = {
                LogoutDialogTitle()
            },
            text = {
                LogoutDialogText()
            },
        )
    }
    if (showDeleteAccountDialog.value) {
        // Back presses and taps outside the dialog go through this guard, so they do nothing while
        // deletingAccount is true.
        val onDismiss = {
            dismissDeleteAccountDialog(
                deletingAccount,
                showDeleteAccountDialog
            )
        }
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                DeleteAccountConfirmButton(
                    scope,
                    app,
                    deletingAccount,
                    deleteAccountText,
                    showDeleteAccountDialog
                )
            },
            dismissButton = {
                DeleteAccountCancelButton(
                    deletingAccount,
                    showDeleteAccountDialog
                )
            },
            title = {
                DeleteAccountDialogTitle()
            },
            text = {
                DeleteAccountDialogText(deleteAccountText)
            },
        )
    }
    // ClearCacheConfirmButton receives clearingAudioCache, the dialog flag and audioCacheBytes, so
    // it can report progress, close the dialog and change the displayed size.
    if (showClearAudioCacheDialog.value) {
        val onDismiss = {
            dismissClearCacheDialog(
                clearingAudioCache,
                showClearAudioCacheDialog
            )
        }
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                ClearCacheConfirmButton(
                    scope,
                    clearingAudioCache,
                    showClearAudioCacheDialog,
                    audioCacheBytes
                )
            },
            dismissButton = {
                ClearCacheCancelButton(
                    clearingAudioCache,
                    showClearAudioCacheDialog
                )
            },
            title = {
                ClearAudioCacheDialogTitle()
            },
            text = {
                ClearAudioCacheDialogText()
            },
        )
    }
}

/**
 * runCatching wraps openUri and discards the resulting Result, so a device that cannot open the
 * page does not crash the click handler; the scope parameter is not read.
 */
private fun openIcpRecord(scope: ColumnScope, uriHandler: UriHandler) {
    // 打开失败时静默忽略
    runCatching { uriHandler.openUri("https://beian.miit.gov.cn/") }
}

/**
 * Used as onDismissRequest; unlike the delete dialog, it has no in-progress guard, so it always
 * closes.
 */
private fun dismissLogoutDialog(show: MutableState<Boolean>) {
    show.value = false
}

@Composable
private fun LogoutConfirmButton(app: AppState, show: MutableState<Boolean>) {
    // The flag is cleared before logout is called, so the dialog is already gone by the next
    // composition whatever state the logout leaves the app in.
    TextButton(onClick = {
        show.value = false
        app.logout()
    }, content = ComposableSingletonsMyHelpScreens.confirmLogoutLabel)
}

@Composable
private fun LogoutDismissButton(show: MutableState<Boolean>) {
    // Cancel only hides the dialog; nothing else changes.
    TextButton(onClick = { show.value = false }, content = ComposableSingletonsMyHelpScreens.cancelLogoutLabel)
}

/**
 * These wrappers return fixed content held by ComposableSingletonsMyHelpScreens, which keeps the
 * AlertDialog slot lambdas in MyScreen to a single call.
 */
@Composable
private fun LogoutDialogTitle() = ComposableSingletonsMyHelpScreens.logoutDialogTitle()

@Composable
private fun LogoutDialogText() = ComposableSingletonsMyHelpScreens.logoutDialogText()

// The dialog stays up while the deletion runs.
private fun dismissDeleteAccountDialog(deleting: MutableState<Boolean>, show: MutableState<Boolean>) {
    // Example: if back is pressed while deleting.value is true, show stays true and the dialog
    // remains; once deleting is false again, the same dismissal sets show to false.
    if (!deleting.value) show.value = false
}

@Composable
private fun DeleteAccountDialogTitle() = ComposableSingletonsMyHelpScreens.deleteAccountDialogTitle()

/** 注销说明与输入框：输入 delete 才能确认。 */
@Composable
internal fun DeleteAccountDialogText(text: MutableState<String>) {
    // The explanation text sits above the input field with a 10dp gap; the text is a multi-line
    // string that ends with the prompt for the confirmation word.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "注销后将立即永久删除：\n· 学习进度、打卡与累计学习时长\n· 语音测评成绩与各课最高分\n· 会员权益及购买绑定记录（不可恢复）\n· 账号资料（手机号/邮箱可重新注册，但视为全新账号）\n此操作不可撤销。\n\n输入 delete 确认：",
            color = Ting.text,
            fontSize = TingFont.callout
        )
        // A single-line field bound to text. Checking for the word delete is up to the confirm
        // button.
        BasicTextField(
            value = text.value,
            onValueChange = { text.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .background(Ting.surface2, RoundedCornerShape(8.dp))
                .padding(12.dp),
            textStyle = TextStyle(color = Ting.text, fontSize = TingFont.callout),
            singleLine = true,
            cursorBrush = SolidColor(Ting.primary)
        )
    }
}

@Composable
private fun ClearAudioCacheDialogTitle() = ComposableSingletonsMyHelpScreens.clearCacheDialogTitle()

@Composable
private fun ClearAudioCacheDialogText() = ComposableSingletonsMyHelpScreens.clearCacheDialogText()
