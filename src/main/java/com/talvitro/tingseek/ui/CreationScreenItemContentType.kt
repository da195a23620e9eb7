/*
 * Maps a list index to a content type by applying the given contentType function to the lesson at
 * items[index].
 */
package com.talvitro.tingseek.ui

import com.talvitro.tingseek.net.CustomLessonSummary

class CreationScreenItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<CustomLessonSummary>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
