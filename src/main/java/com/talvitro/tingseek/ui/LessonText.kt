package com.talvitro.tingseek.ui

/** 词形归一：小写，弯引号换成直引号，去掉首尾的非字母数字。 */
fun normalizeWord(w: String): String =
    w.lowercase().replace('’', '\'').trim { !it.isLetterOrDigit() }

/** 关键词（可能是词组）里的每个单词，归一后成集合：“forward” 能命中 “look forward to”。 */
fun keywordWordSet(keys: List<String>?): Set<String> =
    keys.orEmpty().flatMap { it.split(Regex("\\s+")) }.map(::normalizeWord).filter { it.isNotEmpty() }.toSet()

/** 「我的录音」按钮：播放中显示停止。 */
fun mineButtonTitle(playing: Boolean): String = if (playing) "停止" else "我的录音"

/** 「原音」按钮：加载或播放中显示停止。 */
fun origButtonTitle(state: String): String = if (state == "loading" || state == "playing") "停止" else "原音"
