package com.valvavo.app.ui.home

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import com.valvavo.app.Peer
import com.valvavo.app.TestBackend
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.ui.call.CallViewModel
import com.valvavo.app.ui.chat.ChatViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** HomeScreen against the stand-in server: the synced conversation list, the requested tab, a text Flash. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val backend = TestBackend()
    @get:Rule val compose = createComposeRule()
    private val app get() = ValvaVoApp.instance

    /** Ana is logged in in the app; Bruno has sent her one message on the server. */
    private fun loginAnaWithMessageFromBruno(): Pair<Peer, String> {
        val anaId = backend.loginApp("ana")
        val bruno = backend.peer("bruno")
        val convId = bruno.post("api/messages/conversations/direct", mapOf("targetUserId" to anaId)).get("conversationId").asString
        bruno.post("api/messages", mapOf("conversationId" to convId, "content" to "Olá Ana, tudo bem?"))
        return bruno to convId
    }

    private fun showHome(tab: Int) =
        compose.setContent { HomeScreen(ChatViewModel(), CallViewModel(app), tab, rememberNavController()) }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun conversationListShowsTheServerConversationWithPreviewUnreadCountAndTyping() {
        val (bruno, convId) = loginAnaWithMessageFromBruno()
        app.connectionManager.connect()
        showHome(0)
        waitForText("Bruno")
        compose.onNodeWithText("Olá Ana, tudo bem?").assertIsDisplayed()
        compose.onNodeWithText("1").assertIsDisplayed()

        bruno.emit("chat:typing", mapOf("conversationId" to convId, "isTyping" to true))
        waitForText("digitando...")
    }

    @Test
    fun requestedCallsTabOpensTheCallHistory() {
        loginAnaWithMessageFromBruno()
        showHome(2)
        compose.onNodeWithText("Nenhuma chamada ainda.").assertIsDisplayed()
    }

    @Test
    fun textFlashPostedFromTheFlashTabShowsUnderMeuFlash() {
        loginAnaWithMessageFromBruno()
        showHome(1)
        compose.onNodeWithText("Toque para criar um Flash").assertIsDisplayed()
        compose.onNodeWithContentDescription("Flash de texto").performClick()
        compose.onNodeWithText("Digite um Flash").performTextInput("Bom dia!")
        compose.onNodeWithContentDescription("Publicar Flash").performClick()
        waitForText("1 • agora")
        val mine = runBlocking { app.apiService.getStatuses().body()!! }.single()
        assertEquals("Bom dia!", mine.content)
        assertEquals("#075E54", mine.backgroundColor)
    }
}
