package com.talvitro.tingseek.ui

import com.talvitro.tingseek.net.CustomLessonSummary

/**
 * Adapts a per-lesson content-type function to an index lookup; the index must be within items.
 */
class PlazaLessonContentType(
    private val contentType: (CustomLessonSummary) -> Any?,
    private val items: List<CustomLessonSummary>,
) : (Int) -> Any? {

    // Resolves the content type of the lesson at the given list position.
    override fun invoke(index: Int): Any? = contentType(items[index])
}
