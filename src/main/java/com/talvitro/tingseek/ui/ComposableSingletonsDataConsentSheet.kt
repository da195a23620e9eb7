/*
 * Two labels for the data consent sheet, both at TingFont.subhead size: agree is semibold in the
 * default color, and decline uses Ting.text2.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont

internal object ComposableSingletonsDataConsentSheet {

  /**
   * The RowScope receiver lets these lambdas be passed directly as row content slots.
   */
  val agreeButtonLabel: @Composable() (RowScope.() -> Unit) = {
      Text(
        text = "同意并继续",
        fontSize = TingFont.subhead,
        fontWeight = FontWeight.SemiBold,
      )
  }

  val declineButtonLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "暂不", color = Ting.text2, fontSize = TingFont.subhead)
  }
}
