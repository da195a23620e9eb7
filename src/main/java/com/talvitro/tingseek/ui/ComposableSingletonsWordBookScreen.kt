/*
 * Word-book slot contents: an all-lessons label with no receiver, plus the labels and title for
 * the delete-word confirmation.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.talvitro.tingseek.ui.theme.Ting

internal object ComposableSingletonsWordBookScreen {

  val allLessonsLabel: @Composable() (() -> Unit) = {
    Text(text = "全部课程")
  }

  /**
   * Ting.low sets the delete label apart from the cancel label, as on the other delete
   * confirmations.
   */
  val deleteWordLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "删除", color = Ting.low)
  }

  val cancelDeleteWordLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "取消") }

  val deleteWordDialogTitle: @Composable() (() -> Unit) = { Text(text = "从生词本删除？") }
}
