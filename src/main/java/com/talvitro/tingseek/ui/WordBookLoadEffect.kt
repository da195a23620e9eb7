package com.talvitro.tingseek.ui

import androidx.compose.runtime.MutableState

import com.talvitro.tingseek.net.WordBookItem

/** 拉取生词本。 */
suspend fun wordBookLoadEffect(
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    allItems: MutableState<List<WordBookItem>>,
    selectedLessonId: MutableState<String?>,
) {
    // All four states are passed straight through, so the caller's MutableState objects receive
    // the loading flag, error, items and selected lesson.
    loadWordBook(loading, loadError, allItems, selectedLessonId)
}
