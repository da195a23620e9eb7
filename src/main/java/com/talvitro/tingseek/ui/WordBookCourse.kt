package com.talvitro.tingseek.ui

/** 词书中的一个课程条目。 */
internal data class WordBookCourse(val id: String, val day: Int, val title: String)
