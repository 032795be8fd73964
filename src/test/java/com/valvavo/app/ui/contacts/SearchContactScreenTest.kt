package com.valvavo.app.ui.contacts

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.valvavo.app.TestBackend
import com.valvavo.app.ValvaVoApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The contacts screen against the stand-in server: search users and start a chat. */
@RunWith(RobolectricTestRunner::class)
class SearchContactScreenTest {
    private val backend = TestBackend()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private var opened: Triple<String, String, String>? = null

    private fun showScreen() = compose.setContent {
        SearchContactScreen(onBack = {}, onNavigateToChat = { c, u, n -> opened = Triple(c, u, n) }, onShowQr = {})
    }

    @Test
    fun searchFindsAUserAndOpensTheChatWithHer() {
        val carla = backend.peer("carla", online = false)
        backend.loginApp("alice")
        showScreen()

        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("car")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Carla").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Carla").performClick()
        compose.waitUntil(10_000) { opened != null }

        assertEquals(carla.id, opened!!.second)
        assertEquals("Carla", opened!!.third)
        val conv = runBlocking { ValvaVoApp.instance.database.conversationDao().getConversationByUserId(carla.id) }
        assertEquals(opened!!.first, conv!!.id)
    }
}
