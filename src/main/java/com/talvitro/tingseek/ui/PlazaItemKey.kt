/*
 * Maps a list index to an item key by applying key to the plaza lesson at that index.
 */
package com.talvitro.tingseek.ui

import com.talvitro.tingseek.net.CustomLessonSummary

class PlazaItemKey(
    private val key: Function1<Any, Any>,
    private val items: List<CustomLessonSummary>
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any = key.invoke(items[index])
}
