/*
 * Checks MainActivity's start in three states: logged out, where it shows the welcome button;
 * logged in as a fresh user, where it shows the empty home; and with stored messages that need
 * housekeeping when the application is created. The logged-out test also renders the decor view to
 * a PNG, whose path comes from the valvavo.screenshot property or defaults to target/start.png.
 */
package com.valvavo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.valvavo.app.data.local.entity.MessageEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * A1: the app's start. Also the README's start command: with -Dvalvavo.serverUrl it runs against that
 * server, and it saves what the screen shows to target/start.png (or -Dvalvavo.screenshot).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private val backend = TestBackend()
    private val compose = createEmptyComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test fun loggedOutStartShowsWelcome() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Entrar com Usuário e Senha").assertExists()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory of the test run.
                File(System.getProperty("valvavo.screenshot") ?: "target/start.png").outputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }
        }
    }

    @Test fun loggedInStartShowsHome() {
        // bruna is newly registered, so she has no conversations and home shows its empty state.
        backend.loginApp("bruna")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Nova conversa").assertExists()
            compose.onNodeWithText("Nenhuma conversa ainda.", substring = true).assertExists()
        }
    }

    /** J6: at start, oversized contents are replaced and dates in the future moved back. */
    @Test fun startHousekeepsStoredMessages() {
        val app = ValvaVoApp.instance
        val dao = app.database.messageDao()
        val now = System.currentTimeMillis()
        runBlocking {
            // The content is 250,001 characters long and does not start with a slash, so it is
            // replaced by the placeholder text.
            dao.insertOrUpdate(MessageEntity("big", "c", "u", "x".repeat(250_001), status = "read", createdAt = now))
            // Equally long, but starting with a slash; it keeps its content.
            dao.insertOrUpdate(MessageEntity("path", "c", "u", "/" + "x".repeat(250_001), status = "read", createdAt = now))
            // Dated two hours ahead of the test's now.
            dao.insertOrUpdate(MessageEntity("future", "c", "u", "oi", status = "read", createdAt = now + 2 * 3_600_000))
        }
        // onCreate is called again so the start-up housekeeping runs on the rows just inserted.
        app.onCreate()
        TestBackend.waitFor { runBlocking { dao.getMessageById("future")!!.createdAt } < now }
        runBlocking {
            assertEquals("[Arquivo transferido / salvo]", dao.getMessageById("big")!!.content)
            assertTrue(dao.getMessageById("path")!!.content.startsWith("/x"))
            // The future date becomes one hour before the test's now (now minus 3,600,000), not
            // now itself.
            assertEquals(now - 3_600_000, dao.getMessageById("future")!!.createdAt)
        }
    }
}
