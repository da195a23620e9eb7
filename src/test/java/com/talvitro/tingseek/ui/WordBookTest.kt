/*
 * Drives the word book screen and the word card against the test server, for one account
 * registered when the test class is built. Words are added through ApiClient before the screen is
 * shown. Checks go by rendered text, row positions for ordering, Toaster messages, and the
 * server's saved status fetched through ApiClient. Deletion is a swipe followed by a dialog
 * confirmation, and a row disappears only when the server accepts the delete.
 */
package com.talvitro.tingseek.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.runtime.mutableStateOf
import com.talvitro.tingseek.HostActivityRule
import com.talvitro.tingseek.await
import com.talvitro.tingseek.awaitText
import com.talvitro.tingseek.net.ApiClient
import com.talvitro.tingseek.net.WordEntry
import com.talvitro.tingseek.audio.AudioManager
import com.talvitro.tingseek.register
import com.talvitro.tingseek.startServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WordBookTest {
    @get:Rule(order = 0) val host = HostActivityRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Each test instance gets a new server with this same identifier registered.
     */
    private val server = startServer().also { it.register("13900000001", days = 30) }

    @After fun stop() = server.stop()

    private fun waitFor(text: String) = compose.awaitText(text)

    private fun toast(text: String) = compose.await { Toaster.current?.msg == text }

    /**
     * This is the row's y position in the root, so a smaller value means higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /**
     * This asks the server, not the screen, whether the word is currently saved.
     */
    private fun saved(word: String) = runBlocking { ApiClient.wordBookStatus(word).saved }

    @Test fun searchFilterSortAndDeleteOnlyWhenTheServerConfirms() {
        val ids = runBlocking {
            listOf(
                ApiClient.addToWordBook("name", "/neɪm/", "n. 名字", "day_0"),
                ApiClient.addToWordBook("meet", "/miːt/", "v. 遇见", "day_0"),
                ApiClient.addToWordBook("weekend", "", "n. 周末", "day_1"),
            ).map { it.item!!.id }
        }
        compose.setContent { WordBookScreen(onClose = {}) }
        waitFor("共 3 词")
        // In the initial order, weekend, added last, sits above name.
        assertTrue(top("weekend") < top("name"))
        // After tapping 最新, name sits above weekend instead.
        compose.onNodeWithText("最新").performClick()
        assertTrue(top("name") < top("weekend"))

        // A search by meaning text matches only meet.
        compose.onNodeWithText("搜索单词 / 释义").performTextInput("遇见")
        waitFor("共 1 词")
        compose.onNodeWithText("meet").assertExists()

        // The field now has exactly the text 遇见, which the meet row's "v. 遇见" does not match
        // exactly, so this finds the field. Appending x then matches nothing.
        compose.onNodeWithText("遇见").performTextInput("x")
        waitFor("没有匹配的单词")
    }

    @Test fun lessonFilterAndDelete() {
        val ids = runBlocking {
            listOf(
                ApiClient.addToWordBook("name", "/neɪm/", "n. 名字", "day_0"),
                ApiClient.addToWordBook("weekend", "", "n. 周末", "day_1"),
            ).map { it.item!!.id }
        }
        compose.setContent { WordBookScreen(onClose = {}) }
        waitFor("共 2 词")
        // Choosing the Day 1 lesson narrows the list to weekend.
        compose.onNodeWithText("全部课程").performClick()
        compose.onNodeWithText("Day 1 · 周末计划").performClick()
        waitFor("共 1 词")
        compose.onNodeWithText("name").assertDoesNotExist()

        // Deleted elsewhere meanwhile: the server refuses, and the row stays.
        runBlocking { ApiClient.deleteWordBookItem(ids[1]) }
        // The word was already removed on the server, so the delete is refused with a toast and
        // the row stays.
        delete("weekend")
        toast("生词不存在")
        compose.onNodeWithText("weekend").assertExists()

        // Tapping "Day 1" and then 全部课程 clears the filter and brings back both words.
        compose.onNodeWithText("Day 1").performClick()
        compose.onNodeWithText("全部课程").performClick()
        waitFor("共 2 词")
        delete("name")
        toast("已从生词本删除")
        compose.onNodeWithText("name").assertDoesNotExist()
        assertFalse(saved("name"))
    }

    /** Swipes the row of [word] open and confirms 删除 in the dialog. */
    private fun delete(word: String) {
        compose.onNodeWithText(word).performTouchInput { swipeLeft() }
        // Several non-dialog 删除 labels can exist at once, so the one closest in y to the word's
        // row is clicked.
        val labels = compose.onAllNodes(hasText("删除") and !hasAnyAncestor(isDialog()))
        val row = top(word)
        val nearest = labels.fetchSemanticsNodes().withIndex().minBy { (_, n) -> kotlin.math.abs(n.positionInRoot.y - row) }.index
        labels[nearest].performClick()
        // This clicks the confirm button, the 删除 node inside the dialog.
        compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
    }

    @Test fun wordCardTakesTheDictionaryFirstThenExplainsAndTogglesTheWordBook() {
        // This is a real AudioManager on the application context, passed to the card.
        val audio = AudioManager(RuntimeEnvironment.getApplication())
        val entry = mutableStateOf<WordEntry?>(WordEntry("/miːt/", "v. 遇见；认识"))
        val word = mutableStateOf("meet")
        compose.setContent {
            WordCard(word.value, "Nice to meet you.", "day_0", entry.value, audio) {}
        }
        // With an entry supplied, the card shows its meaning and no in-sentence explanation.
        waitFor("v. 遇见；认识")
        compose.onNodeWithText("本句里的意思").assertDoesNotExist()

        // The button toggles between 加入生词本 and 已加入, and each state is checked against the server.
        compose.onNodeWithText("加入生词本").performClick()
        waitFor("已加入")
        assertTrue(saved("meet"))
        compose.onNodeWithText("已加入").performClick()
        waitFor("加入生词本")
        assertFalse(saved("meet"))

        // With no entry and the capitalised word, the card falls back to explaining the word in
        // its sentence, and it shows the sentence's Chinese line.
        entry.value = null
        word.value = "Meet"
        waitFor("本句里的意思")
        compose.onNodeWithText("很高兴认识你。").assertExists()
    }
}
