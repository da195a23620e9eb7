/*
 * Gives the help screen its small helpers. One copies the support WeChat id to the clipboard and
 * shows a toast. Another logs out when signed in and otherwise runs a given action. Two
 * composables draw section headers and benefit rows, each row with a tick drawn in code. The copy
 * helper is private and is reached through helpScreenWechatCopy.
 */
package com.talvitro.tingseek.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont

// ── Help: copy WeChat id ──────────────────────────────────────────
private fun copyWechat(wechat: String?, ctx: Context) {
  // A null id only shows a not-configured toast and returns before the clipboard service is
  // fetched.
  if (wechat == null) { Toaster.show("客服微信号暂未配置"); return }
  // The cast assumes the system service is a ClipboardManager; a null service would throw here.
  val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
  cm.setPrimaryClip(ClipData.newPlainText("wechat", wechat))
  Toaster.show("微信号已复制")
}

/**
 * When logged in, it logs out and confirms with a toast, and run is skipped; when logged out, only
 * run is called.
 */
internal fun helpScreenLogoutOrRun(loggedIn: Boolean, state: AppState, run: () -> Unit) =
  if (loggedIn) { state.logout(); Toaster.show("已退出账号") } else run()

internal fun helpScreenWechatCopy(wechat: String?, ctx: Context) = copyWechat(wechat, ctx)

@Composable
internal fun HelpSectionHeader(iconRes: Int, title: String) {
  Row(
    Modifier.padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(7.dp),
  ) {
    // The null content description keeps the icon out of accessibility, and the tint matches the
    // title colour.
    Image(painterResource(iconRes), null,
      modifier = Modifier.size(13.dp), colorFilter = ColorFilter.tint(Ting.text2))
    Text(title, color = Ting.text2, fontSize = TingFont.micro, fontWeight = FontWeight.SemiBold,
      letterSpacing = 0.9.sp)
  }
}

@Composable
internal fun BenefitRow(text: String) {
  Row(
    Modifier.fillMaxWidth().heightIn(min = 38.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // 20dp circle badge with a 10dp check mark drawn as a path.
    Box(Modifier.size(20.dp).background(Ting.primaryDim, CircleShape), contentAlignment = Alignment.Center) {
      Canvas(Modifier.size(10.dp)) {
        val w = size.width
        val p = Path().apply {
          // Points are fractions of the width, so the tick scales with the canvas; at 10dp the tip
          // sits 9.2dp across and 1.8dp down.
          moveTo(w * 0.08f, w * 0.55f); lineTo(w * 0.38f, w * 0.85f); lineTo(w * 0.92f, w * 0.18f)
        }
        // At 10dp the stroke is 2.2dp wide, and the round cap and join soften the ends and the
        // bottom corner.
        drawPath(p, Ting.primaryInk, style = Stroke(width = w * 0.22f, cap = StrokeCap.Round, join = StrokeJoin.Round))
      }
    }
    Text(text, color = Ting.text, fontSize = TingFont.callout)
  }
}
