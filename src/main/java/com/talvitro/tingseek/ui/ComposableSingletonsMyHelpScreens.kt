/*
 * Labels and texts for three confirmation dialogs on the account help screens: logout, account
 * deletion and audio cache clearing. Confirm labels use Ting.low, while cancel labels keep the
 * default text color.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.talvitro.tingseek.ui.theme.Ting

internal object ComposableSingletonsMyHelpScreens {

  val confirmLogoutLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "确认退出", color = Ting.low)
  }

  val cancelLogoutLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "取消") }

  val logoutDialogTitle: @Composable() (() -> Unit) = { Text(text = "确认退出账号？") }

  val logoutDialogText: @Composable() (() -> Unit) =
    @Composable {
        Text(text = "退出后可以使用其他账号登录，当前账号的数据会保留。")
    }

  val cancelDeleteAccountLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "取消") }

  val deleteAccountDialogTitle: @Composable() (() -> Unit) = { Text(text = "确认注销账号？") }

  val clearCacheLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "清空缓存", color = Ting.low)
  }

  val cancelClearCacheLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "取消") }

  val clearCacheDialogTitle: @Composable() (() -> Unit) = { Text(text = "清空音频缓存？") }

  /**
   * Tells the user that only lesson audio downloaded to this device is removed, and that learning
   * progress and account data stay.
   */
  val clearCacheDialogText: @Composable() (() -> Unit) =
    @Composable {
        Text(text = "仅删除本机已下载的课程音频，不影响学习进度和账号数据。")
    }
}
