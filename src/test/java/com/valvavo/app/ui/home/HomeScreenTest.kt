package com.valvavo.app.ui.home

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.RegisterRequest
import com.valvavo.app.data.remote.model.SendMessageRequest
import stubserver.StubServer
import com.valvavo.app.ui.call.CallViewModel
import com.valvavo.app.ui.chat.ChatViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** HomeScreen against the stand-in server: the synced conversation list and the requested tab. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = ValvaVoApp::class)
class HomeScreenTest {
    @get:Rule val compose = createComposeRule()
    private val server = StubServer()
    private val app = ApplicationProvider.getApplicationContext<ValvaVoApp>()
    private val prefs = app.preferencesManager

    @After
    fun stop() = server.shutdown()

    /** Ana is logged in; Bruno has sent her one message on the server. */
    private fun loginAnaWithMessageFromBruno() = runBlocking {
        prefs.serverUrl = server.start()
        val ana = app.apiService.register(RegisterRequest("ana", "senha123", "Ana")).body()!!
        val bruno = app.apiService.register(RegisterRequest("bruno", "senha123", "Bruno")).body()!!
        prefs.accessToken = bruno.tokens.accessToken
        val conv = app.apiService.getOrCreateConversation(mapOf("targetUserId" to ana.user.id)).body()!!
        app.apiService.sendMessage(SendMessageRequest(conv.conversationId, "Olá Ana, tudo bem?"))
        prefs.accessToken = ana.tokens.accessToken
        prefs.currentUserId = ana.user.id
        prefs.currentUsername = "ana"
        prefs.currentDisplayName = "Ana"
    }

    @Test
    fun conversationListShowsTheServerConversationWithPreviewAndUnreadCount() {
        loginAnaWithMessageFromBruno()
        compose.setContent { HomeScreen(ChatViewModel(), CallViewModel(app), 0, rememberNavController()) }
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Bruno") > 0 }
        compose.onNodeWithText("Olá Ana, tudo bem?").assertIsDisplayed()
        compose.onNodeWithText("1").assertIsDisplayed()
    }

    @Test
    fun requestedCallsTabOpensTheCallHistory() {
        loginAnaWithMessageFromBruno()
        compose.setContent { HomeScreen(ChatViewModel(), CallViewModel(app), 2, rememberNavController()) }
        compose.onNodeWithText("Nenhuma chamada ainda.").assertIsDisplayed()
    }

    @Test
    fun textFlashPostedFromTheFlashTabShowsUnderMeuFlash() {
        loginAnaWithMessageFromBruno()
        compose.setContent { HomeScreen(ChatViewModel(), CallViewModel(app), 1, rememberNavController()) }
        compose.onNodeWithText("Toque para criar um Flash").assertIsDisplayed()
        compose.onNodeWithContentDescription("Flash de texto").performClick()
        compose.onNodeWithText("Digite um Flash").performTextInput("Bom dia!")
        compose.onNodeWithContentDescription("Publicar Flash").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("1 • agora") > 0 }
        val mine = runBlocking { app.apiService.getStatuses().body()!! }.single()
        assertEquals("Bom dia!", mine.content)
        assertEquals("#075E54", mine.backgroundColor)
    }

    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
