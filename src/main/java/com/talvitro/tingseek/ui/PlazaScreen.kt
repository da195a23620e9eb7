package com.talvitro.tingseek.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvitro.tingseek.net.CustomLessonSummary
import com.talvitro.tingseek.store.AppState
import com.talvitro.tingseek.ui.theme.TingSize

/** 「精选」页：广场上的公开课程与我的收藏；左滑收藏或取消收藏，点课程开始学习。 */
@Composable
fun PlazaScreen(app: AppState, onLesson: (String) -> Unit) {
    // false shows the plaza tab and true shows the favourites tab.
    var favorites by remember { mutableStateOf(false) }
    // Keyed on the tab, so each switch reloads that tab's list without force. Only retry passes
    // force = true.
    LaunchedEffect(favorites) { if (favorites) app.loadFavorites() else app.loadPlaza() }
    val lessons = if (favorites) app.favoriteLessons else app.plazaLessons
    Column(Modifier.fillMaxSize().padding(horizontal = TingSize.pageGutter)) {
        Row(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            TabButton("广场", !favorites) { favorites = false }
            TabButton("我的收藏", favorites) { favorites = true }
        }
        // Loading, error and empty states apply only while the list is empty, so a reload keeps
        // already loaded lessons visible.
        val shown = ListState(
            loading = (if (favorites) app.favoritesLoading else app.plazaLoading) && lessons.isEmpty(),
            error = (if (favorites) app.favoritesError else app.plazaError).takeIf { lessons.isEmpty() },
            empty = (if (favorites) "还没有收藏的课程，在广场左滑即可收藏" else "广场上还没有公开课程").takeIf { lessons.isEmpty() },
            onRetry = { if (favorites) app.loadFavorites(force = true) else app.loadPlaza(force = true) },
        )
        // ListState returns true when it drew a state placeholder. The list is drawn only
        // otherwise.
        if (!shown) LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(
                count = lessons.size,
                key = PlazaItemKey({ (it as CustomLessonSummary).id }, lessons),
                contentType = PlazaLessonContentType(PlazaDefaultContentType, lessons),
            ) { i -> PlazaLessonItem(lessons, app, onLesson)(this, i) }
        }
    }
}
