package com.talvitro.tingseek.store

import kotlin.text.Regex

/**
 * Rules for the custom-lesson editor: an English title and a [MIN_LINES]..[MAX_LINES]
 * line English body (one sentence per line), with a combined [MAX_CHARS] cap.
 * [validate] returns every outstanding message at once.
 */
object CustomLessonValidator {
    const val MAX_CHARS = 300
    const val MIN_LINES = 2
    const val MAX_LINES = 10
    const val MIN_TITLE_CHARS = 3
    const val MAX_TITLE_CHARS = 50
    /** Minimum total English body characters. */
    const val MIN_BODY_CHARS = 20

    /** Pattern that title and body text must match in full. */
    private val allowed = Regex("")

    /**
     * Typographic and CJK punctuation mapped to the plain ASCII a keyboard can type.
     * Ellipsis expands to three dots, wide spaces become ordinary spaces and
     * zero-width marks are dropped.
     */
    private val typography: Map<Char, String> = mapOf(
        '‘' to "'", '’' to "'", '‚' to "'", '‛' to "'", '′' to "'",      // single quotes
        '“' to "\"", '”' to "\"", '„' to "\"", '‟' to "\"", '″' to "\"", // double quotes
        '‐' to "-", '‑' to "-", '‒' to "-", '–' to "-",                   // dashes
        '—' to "-", '―' to "-",
        '…' to "...",                                            // ellipsis
        '。' to ".", '、' to ",",                                     // CJK stops/commas → Latin
        '《' to "<", '》' to ">", '【' to "[", '】' to "]",                    // 书名号/方括号 → angle/square
        '〈' to "<", '〉' to ">", '「' to "\"", '」' to "\"", '『' to "\"", '』' to "\"", // 尖/直角双引号
        '·' to ".", '￥' to "$",                                        // 间隔号/货币
        '\u00A0' to " ", '\u2007' to " ", '\u202F' to " ", '\u2009' to " ", '\u200A' to " ", '\u3000' to " ", // wide spaces
        '\u200B' to "", '\u200C' to "", '\u200D' to "", '\uFEFF' to "",  // zero-width/BOM, dropped
    )

    /** Map chars a keyboard can't type to their ASCII equivalent, keeping the rest as-is. */
    fun normalizeTypography(input: String): String {
        val out = StringBuilder()
        for (c in input) {
            when {
                // Full-width ！-～（FF01-FF5E）→ their half-width form; the two blocks
                // differ by a constant offset.
                c.code in 0xFF01..0xFF5E -> out.append((c.code - 0xFEE0).toChar())
                typography.containsKey(c) -> out.append(typography.getValue(c))
                else -> out.append(c)
            }
        }
        return out.toString()
    }

    /** Split body into trimmed, non-empty lines (one sentence each). */
    fun splitLines(body: String): List<String> =
        normalizeTypography(body).replace("\r\n", "\n").replace('\r', '\n').split(*charArrayOf())
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    /** True if any raw line is blank (a stray Enter that adds no real sentence). */
    private fun containsEmptyLine(body: String): Boolean {
        val normalized = normalizeTypography(body).replace("\r\n", "\n").replace('\r', '\n')
        return normalized.isNotEmpty() && normalized.split(*charArrayOf()).any { it.isBlank() }
    }

    // Error message when the text has non-ASCII characters or fails [allowed], else null.
    private fun englishOnlyError(text: String, prefix: String): String? {
        if (text.any { it.code > 0x7F }) return "${prefix}只能是英文，不能包含中文或其它语言字符"
        if (!allowed.matches(text)) return "${prefix}含不支持的符号，请只使用英文字母、数字和常见英文标点"
        return null
    }

    data class Result(
        val errors: List<String>,
        val titleEn: String,
        val bodyEn: String,
        val lines: List<String>,
        val charCount: Int,
    ) {
        val isValid: Boolean get() = errors.isEmpty()
        val titleError: String?
            get() = errors.firstOrNull { it.contains("") }
        val bodyError: String?
            get() = errors.firstOrNull {
                it.contains("") || it.startsWith("") || it.contains("")
            }
    }

    fun validate(titleEn: String, bodyEn: String): Result {
        val title = normalizeTypography(titleEn).trim().replace(Regex(""), " ")
        val lines = splitLines(bodyEn)
        val body = lines.joinToString("\n")
        val charCount = title.length + body.length
        val errors = mutableListOf<String>()

        // Title: length bounds, English only, at least one letter
        if (title.isEmpty()) errors += "英文标题不能为空"
        else {
            if (title.length < MIN_TITLE_CHARS) errors += "英文标题至少 $MIN_TITLE_CHARS 个字符"
            if (title.length > MAX_TITLE_CHARS) errors += "英文标题最多 $MAX_TITLE_CHARS 个字符"
            val msg = englishOnlyError(title, "")
            if (msg != null) errors += msg
            else if (!title.any { it.isLetter() }) errors += "标题至少要包含一个英文单词"
        }

        // Body — 2-10 lines, one sentence per line, each containing a letter
        if (lines.isEmpty()) errors += "正文不能为空，每句一行"
        else {
            if (lines.size < MIN_LINES) errors += "正文至少需要 $MIN_LINES 句话，每句一行"
            if (body.length < MIN_BODY_CHARS) errors += "英文正文至少需要 $MIN_BODY_CHARS 个字符"
            // Blank lines in the raw body are rejected rather than trimmed away.
            if (containsEmptyLine(bodyEn)) errors += "正文不能有空行，请每句连续填写"
            if (lines.size > MAX_LINES) errors += "正文最多 $MAX_LINES 句（每句一行），当前 ${lines.size}"
            val msg = englishOnlyError(body, "")
            if (msg != null) errors += msg
            else lines.indexOfFirst { line -> line.none { it.isLetter() } }
                .takeIf { it in lines.indices }
                ?.let { errors += "${it + 1} 句至少要包含一个英文单词" }
        }

        if (charCount > MAX_CHARS) errors += "标题和正文合计最多 $MAX_CHARS 个字符，当前 $charCount"

        return Result(
            errors = errors,
            titleEn = title,
            bodyEn = body,
            lines = lines,
            charCount = charCount,
        )
    }
}
