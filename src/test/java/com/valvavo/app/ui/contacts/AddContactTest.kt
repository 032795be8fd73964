package com.valvavo.app.ui.contacts

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.valvavo.app.TestBackend
import com.valvavo.app.ValvaVoApp
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Adding a contact by @username on the contacts screen. The screen's coroutines run on a standard
 * test dispatcher, so they resume on the test thread (where the app's toasts can be shown) rather than
 * on the HTTP client's thread.
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class AddContactTest {
    private val backend = TestBackend()
    private val compose = createComposeRule(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private var opened: Triple<String, String, String>? = null

    private fun showScreen() = compose.setContent {
        SearchContactScreen(onBack = {}, onNavigateToChat = { c, u, n -> opened = Triple(c, u, n) }, onShowQr = {})
    }

    @Test
    fun addingByUsernameSavesTheContactAndOpensTheChat() {
        val bob = backend.peer("bob", online = false)
        backend.loginApp("alice")
        showScreen()

        compose.onNodeWithText("Adicionar").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("@bob")
        compose.onAllNodesWithText("Adicionar").onLast().performClick()
        compose.waitUntil(10_000) { opened != null }

        assertEquals(bob.id, opened!!.second)
        assertNotNull(runBlocking { ValvaVoApp.instance.database.contactDao().getContactByUserId(bob.id) })
    }

    @Test
    fun addingAnUnknownUsernameIsRefused() {
        backend.loginApp("alice")
        showScreen()

        compose.onNodeWithText("Adicionar").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("@ninguem")
        compose.onAllNodesWithText("Adicionar").onLast().performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("Usuário não encontrado", ShadowToast.getTextOfLatestToast())
        assertNull(opened)
    }
}
