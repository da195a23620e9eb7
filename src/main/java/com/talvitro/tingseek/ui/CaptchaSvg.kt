package com.talvitro.tingseek.ui

import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.PathParser

/** 验证码图里的一条路径。 */
private class SvgPath(val path: Path, val fill: Color?, val stroke: Color?, val strokeWidth: Float)

private class SvgImage(val x: Float, val y: Float, val width: Float, val height: Float, val paths: List<SvgPath>)

/**
 * Only double-quoted attributes match; single-quoted or unquoted ones are skipped as if absent.
 */
private val attr = Regex("""([a-zA-Z:-]+)\s*=\s*"([^"]*)"""")

/**
 * If a tag repeats an attribute name, the last value wins.
 */
private fun attrs(tag: String): Map<String, String> = attr.findAll(tag).associate { it.groupValues[1] to it.groupValues[2] }

/** "#RGB" / "#RRGGBB" / "none"；其它写法返回 [default]。 */
private fun color(value: String?, default: Color?): Color? = when {
    value == null -> default
    value == "none" -> null
    value.startsWith("#") && value.length == 7 -> Color(0xFF000000 or value.substring(1).toLong(16))
    // Short colors double each digit, so "#1a2" becomes "11aa22". OR-ing 0xFF000000 sets full
    // opacity.
    value.startsWith("#") && value.length == 4 -> Color(0xFF000000 or value.substring(1).map { "$it$it" }.joinToString("").toLong(16))
    else -> default
}

/** 解析验证码 SVG：根元素的 viewBox（或宽高）与各个 path；格式不对时返回 null。 */
private fun parseSvg(raw: String): SvgImage? = runCatching {
    val svg = if (raw.startsWith("data:image/svg+xml;base64,")) {
        String(Base64.decode(raw.substringAfter(","), Base64.DEFAULT))
    } else raw
    val root = Regex("<svg\\b[^>]*>").find(svg)?.value ?: return null
    val a = attrs(root)
    // A viewBox with fewer than four numbers fails at the indexing below, and parseSvg returns
    // null.
    val box = a["viewBox"]?.trim()?.split(Regex("[\\s,]+"))?.map { it.toFloat() }
        ?: listOf(0f, 0f, a.getValue("width").toFloat(), a.getValue("height").toFloat())
    val paths = Regex("<path\\b[^>]*>").findAll(svg).map { m ->
        val p = attrs(m.value)
        SvgPath(
            PathParser().parsePathString(p.getValue("d")).toPath(),
            color(p["fill"], Color.Black),
            color(p["stroke"], null),
            p["stroke-width"]?.toFloat() ?: 1f,
        )
    }.toList()
    // A zero or negative width or height is rejected, which also keeps the scale below from
    // dividing by zero.
    SvgImage(box[0], box[1], box[2], box[3], paths).takeIf { it.width > 0 && it.height > 0 }
}.getOrNull()

/** 画出 `/auth/captcha` 返回的 SVG：按 viewBox 等比缩放并居中。解析不了时什么都不画。 */
@Composable
fun CaptchaSvg(svg: String, modifier: Modifier = Modifier) {
    val image = remember(svg) { parseSvg(svg) }
    Canvas(modifier) {
        val img = image ?: return@Canvas
        // Uniform fit: a 150x50 image in a 300x200 canvas gives k = 2. It draws 300x100, shifted
        // down (200-100)/2 = 50.
        val k = minOf(size.width / img.width, size.height / img.height)
        translate((size.width - img.width * k) / 2 - img.x * k, (size.height - img.height * k) / 2 - img.y * k) {
            scale(k, k, pivot = Offset.Zero) {
                for (p in img.paths) {
                    // Fill is drawn before stroke, so the outline sits on top.
                    p.fill?.let { drawPath(p.path, it) }
                    p.stroke?.let { drawPath(p.path, it, style = Stroke(p.strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)) }
                }
            }
        }
    }
}
