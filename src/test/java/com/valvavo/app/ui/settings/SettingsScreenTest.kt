/*
 * Composes SettingsScreen for a user logged in through TestBackend, checks that the header shows
 * that user's handle, then logs out through the item and its confirmation. The test expects the
 * logout callback to run, the preferences to report no login, and the current user to be gone from
 * the database.
 */
package com.valvavo.app.ui.settings

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.valvavo.app.TestBackend
import com.valvavo.app.ValvaVoApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings screen: the profile from the server in the header, and logging out. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val backend = TestBackend()
    private val compose = createComposeRule()

    /**
     * RuleChain makes the backend the outer rule, so it is set up before the compose rule and torn
     * down after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun logoutClearsTheSessionAndTheLocalData() {
        backend.loginApp("alice")
        val app = ValvaVoApp.instance
        var loggedOut = false
        compose.setContent { SettingsScreen(onBack = {}, onOpenBackupRestore = {}, onLogout = { loggedOut = true }) }

        compose.onNodeWithText("@alice").assertExists()
        // The logout item may be below the fold, so the scrollable container is scrolled until it
        // is on screen.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Sair da conta"))
        compose.onNodeWithText("Sair da conta").performClick()
        // The second click confirms in the dialog opened by the first.
        compose.onNodeWithText("Sair").performClick()

        assertTrue(loggedOut)
        assertFalse(app.preferencesManager.isLoggedIn)
        // Polls instead of checking once, so the database may be cleared after the click returns.
        TestBackend.waitFor { runBlocking { app.database.userDao().getCurrentUser() } == null }
    }
}
