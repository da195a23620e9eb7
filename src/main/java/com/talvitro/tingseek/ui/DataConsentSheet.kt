/*
 * Shows a modal bottom sheet that asks the user to allow or refuse an upload for one of two
 * consent kinds. The kind picks the title and body text. AppState supplies the optional
 * privacy-policy URL and the consent object that receives the choice. Allow calls accept with the
 * kind, while both Cancel and dismissing the sheet call decline, so the user cannot leave the
 * sheet without a choice being reported. Legal links are requested when the sheet first appears.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.store.DataConsent
import com.talvitro.tingseek.ui.theme.Ting
import com.talvitro.tingseek.ui.theme.TingFont

/**
 * 数据共享说明弹层：说明要上传的内容，用户可允许或取消。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DataConsentSheet(kind: DataConsent.Kind, app: AppState) {
    // Keyed on kind, so the load request runs again only when the sheet is shown for a different
    // kind, not on every recomposition.
    LaunchedEffect(kind) { app.loadLegalLinksIfNeeded() }
    // The when covers both kinds with no else branch, so any new DataConsent.Kind must get its own
    // title and body here before this compiles.
    val (title, body) = when (kind) {
        DataConsent.Kind.VOICE ->
            "跟读评测需要上传你的录音" to
                    "你的跟读录音会上传到 TingSeek 服务器打分，仅用于给你的发音评分。"
        DataConsent.Kind.AI_TEXT ->
            "自制课程需要 TingSeek 处理你的文字" to
                    "你提交的英文标题和正文会上传到 TingSeek 服务器生成课程内容。"
    }
    // A swipe down or a tap outside the sheet is treated the same as pressing Cancel.
    ModalBottomSheet(
        onDismissRequest = { app.consent.decline() },
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = Ting.surface,
    ) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 24.dp).padding(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, color = Ting.text, fontSize = TingFont.title3, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Text(body, color = Ting.text2, fontSize = TingFont.callout, lineHeight = TingFont.callout * 1.5f, textAlign = TextAlign.Center)
            // The privacy line appears only while privacyUrl is non-null, so it can show up after
            // loadLegalLinksIfNeeded has supplied the URL. legalName receives the URL and
            // Ting.primary for the policy name.
            app.privacyUrl?.let { url ->
                Text(
                    buildAnnotatedString { append("详见"); legalName("《隐私政策》", url, Ting.primary) },
                    color = Ting.text3, fontSize = TingFont.footnote, textAlign = TextAlign.Center,
                )
            }
            // The buttons sit 4dp apart, closer than the 10dp text spacing, and the 10dp top
            // padding separates them from the text above.
            Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // accept receives the kind so the consent state knows which upload was allowed.
                // decline takes no kind.
                Button(
                    onClick = { app.consent.accept(kind) },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Ting.primary, contentColor = Color.White),
                ) { Text("允许", fontSize = TingFont.callout, fontWeight = FontWeight.SemiBold) }
                TextButton(onClick = { app.consent.decline() }, modifier = Modifier.fillMaxWidth().height(50.dp)) {
                    Text("取消", color = Ting.primary, fontSize = TingFont.callout, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
