package com.valvavo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import java.io.File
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
                File(System.getProperty("valvavo.screenshot") ?: "target/start.png").outputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }
        }
    }

    @Test fun loggedInStartShowsHomeAndHousekeeps() {
        backend.loginApp("bruna")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Nova conversa").assertExists()
            compose.onNodeWithText("Nenhuma conversa ainda.", substring = true).assertExists()
        }
    }
}
