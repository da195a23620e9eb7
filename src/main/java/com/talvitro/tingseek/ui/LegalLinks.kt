/*
 * Builds the legal-consent text and links in Compose. legalName adds a title to an annotated
 * string: as a coloured URL link when a URL is given, or as plain text when it is not. ConsentLine
 * uses it to join a prefix and both titles into one centred, full-width Text. LegalRows shows one
 * settings row for each non-null URL, and tapping a row opens that URL.
 */
package com.talvitro.tingseek.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.TextUnit

import com.talvitro.tingseek.ui.theme.TingFont

/**
 * 把《用户协议》和《隐私政策》拼成一整段文字，各自附上一个可点击的超链接标注。
 *
 * 没有对应 URL 的条目会退化为普通文字（不可点击）。
 */

/** 把《用户协议》/《隐私政策》按需附上链接标注（无 URL 则退化为纯文字）。 */
fun AnnotatedString.Builder.legalName(title: String, url: String?, linkColor: Color) {
    // The link span wraps only the appended title, so only the title is tappable and coloured
    // linkColor.
    if (url != null) {
        withLink(
            LinkAnnotation.Url(url, styles = TextLinkStyles(SpanStyle(color = linkColor))),
        ) {
            append(title)
        }
    } else {
        append(title)
    }
}

@Composable
fun ConsentLine(
    prefix: String,
    termsUrl: String?,
    privacyUrl: String?,
    textColor: Color,
    linkColor: Color,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = TingFont.footnote,
) {
    // The order is fixed as prefix, terms, "和", privacy. The conjunction is always appended, so
    // the sentence stays complete even when both titles are plain text.
    val text = buildAnnotatedString {
        append(prefix)
        legalName("《用户协议》", termsUrl, linkColor)
        append("和")
        legalName("《隐私政策》", privacyUrl, linkColor)
    }
    Text(
        text = text,
        color = textColor,
        fontSize = fontSize,
        textAlign = TextAlign.Center,
        modifier = modifier.fillMaxWidth(),
    )
}

/**
 * 两条独立的链接行，各自放在一个 [SettingsGroup] 中，分别用 [LocalUriHandler] 打开
 * [termsUrl]、[privacyUrl]；URL 为空的那条不显示，两者皆空时什么都不显示。
 */
@Composable
fun LegalRows(termsUrl: String?, privacyUrl: String?) {
    // Returns before reading LocalUriHandler when neither URL exists, so nothing is emitted.
    if (termsUrl == null && privacyUrl == null) return
    val uriHandler = LocalUriHandler.current

    if (termsUrl != null) {
        SettingsGroup {
            // remember keyed on the handler and URL keeps the same click lambda until either
            // changes. runCatching discards any exception thrown by openUri, and the trailing Unit
            // makes the lambda return Unit instead of a Result.
            SettingsRow(
                title = "用户协议",
                chevron = true,
                onClick = remember(uriHandler, termsUrl) {
                    {
                        runCatching { uriHandler.openUri(termsUrl) }
                        Unit
                    }
                },
            )
        }
    }
    if (privacyUrl != null) {
        SettingsGroup {
            SettingsRow(
                title = "隐私政策",
                chevron = true,
                onClick = remember(uriHandler, privacyUrl) {
                    {
                        // Same handling as the terms row, applied to privacyUrl.
                        runCatching { uriHandler.openUri(privacyUrl) }
                        Unit
                    }
                },
            )
        }
    }
}
