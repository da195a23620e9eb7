/*
 * Fixed composable slot contents for the custom-lesson delete and create confirmation dialogs:
 * button labels take a RowScope receiver, while titles and body texts take none. Nothing here
 * captures state, so one instance of each is reused on every recomposition.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.talvitro.tingseek.ui.theme.Ting

internal object ComposableSingletonsCustomLessonScreens {

  val deleteButtonLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "删除", color = Ting.low) }

  val cancelDeleteLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "取消") }

  val deleteDialogTitle: @Composable() (() -> Unit) = { Text(text = "删除课程？") }

  val deleteDialogText: @Composable() (() -> Unit) = {
    Text(text = "删除后课程内容和音频都会清除，无法恢复。")
  }

  val createDialogTitle: @Composable() (() -> Unit) = { Text(text = "确认制作课程？") }

  /**
   * Warns that confirming uses one of today's creation chances, and that it is not returned even
   * if verification or creation fails.
   */
  val createDialogText: @Composable() (() -> Unit) = {
    Text(
      text =
        "请求进入服务器验证后会消耗今日 1 次制作机会，即使验证或制作失败也不会返还。",
    )
  }

  val confirmCreateLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "确认制作") }

  val cancelCreateLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "取消") }
}
