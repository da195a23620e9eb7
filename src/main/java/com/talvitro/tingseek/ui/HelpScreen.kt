/*
 * Renders the membership help page: a top bar, a scrolling column of status, renewal, benefit and
 * agreement sections, and a bottom row pinned below the scroll area that shows the support WeChat
 * ID with a copy button. On its first composition it asks AppState to load the legal links, which
 * the agreement text later reads through termsUrl and privacyUrl. The support ID is derived from
 * app.me on each recomposition and drives the displayed text, the button colors and the copy
 * action. expiredMode changes only the renewal hint and the back action.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitro.tingseek.R
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont
import com.talvitro.tingseek.ui.theme.TingRadius
import com.talvitro.tingseek.ui.theme.TingSize
import com.talvitro.tingseek.ui.theme.pageBackground

/**
 * LaunchedEffect is keyed on Unit, so the legal-link load starts once each time HelpScreen enters
 * composition and is not restarted by recomposition.
 */
@Composable
fun HelpScreen(app: AppState, expiredMode: Boolean, onBack: () -> Unit) {
    /** 加载《会员服务协议》《隐私政策》链接 */
    LaunchedEffect(Unit) { app.loadLegalLinksIfNeeded() }
    // The context is read here because a composition local can only be read in composable scope,
    // and the click lambda below runs outside composition.
    val ctx = LocalContext.current
    // 客服微信：为空则视为未配置
    val wechat = app.me?.supportWechat?.takeIf { it.isNotBlank() }
    // The inner scroll column gets weight(1f), so it takes whatever height the top bar and the
    // bottom row leave, which is what keeps the bottom row pinned while the sections scroll.
    Column(modifier = Modifier.fillMaxSize().pageBackground()) {
        // Back goes through helpScreenLogoutOrRun with expiredMode, so leaving this page may act
        // differently from a plain onBack when the account has expired.
        PageTopBar(
            title = "会员服务",
            onBack = { helpScreenLogoutOrRun(expiredMode, app, onBack) },
            leadingDp = 4.dp,
            backSize = TingSize.primary,
        )

        // 内容可滚动；底部「客服微信 + 复制微信号」固定置底
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = TingSize.pageGutter).padding(top = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // 1) 会员到期 / 状态
            MemberStatusCard(app)

            // 2) 开通与续费
            Column {
                HelpSectionHeader(R.drawable.ic_gift, "开通与续费")
                // This card uses the same surface and corner styling as the benefits card below;
                // the only difference is the 6dp spacing between its rows.
                Column(
                    modifier = Modifier.fillMaxWidth().background(Ting.surface, RoundedCornerShape(TingRadius.card))
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("联系客服微信开通或续费", color = Ting.text, fontSize = TingFont.subhead, fontWeight = FontWeight.SemiBold)
                    // The hint depends only on expiredMode: an expired account is told to renew,
                    // and any other account gets a general contact line.
                    Text(
                        if (expiredMode) "账户有效期已用完，请联系客服续期" else "有任何问题可以直接联系客服处理",
                        color = Ting.text2, fontSize = TingFont.footnote,
                    )
                }
            }

            // 3) 会员权益
            Column {
                HelpSectionHeader(R.drawable.ic_crown, "会员权益")
                Column(
                    modifier = Modifier.fillMaxWidth().background(Ting.surface, RoundedCornerShape(TingRadius.card))
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Each string becomes one BenefitRow in list order, so adding or reordering a
                    // benefit only means editing this list.
                    listOf(
                        "地道美国真实口语，日更",
                        "精选精品英语口语，畅听",
                        "口语测评打分，50 次/天",
                        "专属会员微信群，打卡答疑",
                        "授权 直播 / 视频 发布",
                        "解锁全部硬核精听",
                    ).forEach { BenefitRow(it) }
                }
            }

            // 4) 协议免责声明
            Text(
                buildAnnotatedString {
                    // The sentence is built as one annotated string so that both document names
                    // sit inline and can take the primaryInk style. The first composition runs
                    // before the LaunchedEffect above, so these reads see whatever AppState held
                    // before the load.
                    append("开通即视为同意")
                    legalName("《会员服务协议》", app.termsUrl, Ting.primaryInk)
                    append("与")
                    legalName("《隐私政策》", app.privacyUrl, Ting.primaryInk)
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
                color = Ting.text3, fontSize = TingFont.footnote,
                textAlign = TextAlign.Center, lineHeight = 18.sp,
            )
        }

        // 底部：客服微信 + 复制微信号
        Row(
            modifier = Modifier.fillMaxWidth().background(Ting.surface, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .navigationBarsPadding().padding(horizontal = TingSize.pageGutter).padding(top = 14.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text("客服微信", color = Ting.text2, fontSize = TingFont.footnote)
                // A null or blank ID shows 暂未配置 in the dimmer text3 color; a long ID is cut to one
                // line with an ellipsis.
                Text(
                    wechat ?: "暂未配置",
                    color = if (wechat != null) Ting.text else Ting.text3, fontSize = TingFont.title2, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The button stays clickable even when wechat is null and only its colors change, so
            // helpScreenWechatCopy receives null and must handle the unconfigured case itself.
            Box(
                modifier = Modifier.weight(1f).height(TingSize.primaryTall)
                    .background(if (wechat != null) Ting.primary else Ting.surface2, RoundedCornerShape(TingRadius.medium))
                    .clickable { helpScreenWechatCopy(wechat, ctx) },
                contentAlignment = Alignment.Center,
            ) {
                // The label color follows the same null check as the button background, giving
                // white on primary when an ID is configured and text3 on surface2 when it is not.
                Text(
                    "复制微信号",
                    color = if (wechat != null) Color.White else Ting.text3, fontSize = TingFont.subhead, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
