/*
 * Runs MainActivity's account screens under Robolectric and checks the result on screen and in the
 * saved preferences. Each test launches the activity, acts through Compose semantics nodes found
 * by their visible text, and waits for the next screen or message. The rule chain sets up the
 * backend before the compose rule, and helpers such as backend.peer or backend.loginApp prepare
 * accounts before the first click.
 */
package com.valvavo.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.filterToOne
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A2–A5, A7: the account jobs, from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    private val backend = TestBackend()
    private val compose = createEmptyComposeRule()

    /**
     * RuleChain makes backend the outer rule: it is set up before the compose rule and torn down
     * after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private val prefs get() = ValvaVoApp.instance.preferencesManager

    /**
     * The node must carry the label text and a set-text action, so plain text with the same words
     * does not match; onNode fails when no node or several nodes match.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

    /**
     * Among the nodes whose whole text equals text, exactly one may be clickable: filterToOne
     * fails on zero or several.
     */
    private fun click(text: String) =
        compose.onAllNodesWithText(text).filterToOne(hasClickAction()).performClick()

    /**
     * Polls for up to 10,000 ms and then throws. With substring set, the text may be part of a
     * longer one.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Home counts as shown once the "Nova conversa" content description exists.
     */
    private fun waitForHome() = compose.waitUntil(10_000) {
        compose.onAllNodesWithContentDescription("Nova conversa").fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The recovery key screen must be confirmed before home opens.
     */
    @Test fun registerShowsTheRecoveryKeyThenHome() = ActivityScenario.launch(MainActivity::class.java).use {
        click("Criar uma conta")
        type("Nome de exibição", "Carla")
        type("Nome de usuário", "carla")
        type("Senha", "senha123")
        click("Criar Conta")
        waitForText("Sua chave de recuperação")
        click("Já guardei, continuar")
        waitForHome()
        assertEquals("carla", prefs.currentUsername)
    }

    /**
     * Registering the peer first makes "davi" taken, so no access token may be saved.
     */
    @Test fun registerRefusesATakenUsername() = ActivityScenario.launch(MainActivity::class.java).use {
        backend.peer("davi", online = false)
        click("Criar uma conta")
        type("Nome de exibição", "Outro Davi")
        type("Nome de usuário", "davi")
        type("Senha", "senha123")
        click("Criar Conta")
        waitForText("Este nome de usuário já está em uso.")
        assertEquals(null, prefs.accessToken)
    }

    /**
     * performTextInput adds to the text already in the field, so the wrong password is cleared
     * before the right one is typed.
     */
    @Test fun loginRefusesEmptyFieldsAndAWrongPasswordThenLogsIn() = ActivityScenario.launch(MainActivity::class.java).use {
        backend.peer("elisa", online = false)
        click("Entrar com Usuário e Senha")
        click("Entrar")
        waitForText("Digite o nome de usuário e a senha.")
        type("Nome de usuário", "elisa")
        type("Senha", "errada")
        click("Entrar")
        waitForText("Usuário ou senha incorretos.")
        compose.onNode(hasText("Senha") and hasSetTextAction()).performTextClearance()
        type("Senha", TestBackend.PASSWORD)
        click("Entrar")
        waitForHome()
        assertTrue(prefs.isLoggedIn)
    }

    /**
     * The code is the first run of four digits in the single notification's text. The wrong code
     * only has to differ from it: 0000, or 1111 when the real code is 0000.
     */
    @Test fun virtualNumberCodeIsShownAndNotifiedThenVerified() = ActivityScenario.launch(MainActivity::class.java).use {
        click("Entrar com Número Virtual")
        type("Número virtual (8 dígitos)", "12345678")
        click("Avançar e Receber SMS")
        waitForText("SMS recebido")
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
        val sms = shadowOf(manager).allNotifications.single().extras.getString(Notification.EXTRA_TEXT)!!
        val code = Regex("\\d{4}").find(sms)!!.value
        compose.onNodeWithText("Seu código de confirmação é $code").assertExists()
        type("Código de 4 dígitos", if (code == "0000") "1111" else "0000")
        click("Verificar e Entrar")
        waitForText("Código de verificação incorreto ou expirado.")
        compose.onNode(hasText("Código de 4 dígitos") and hasSetTextAction()).performTextClearance()
        type("Código de 4 dígitos", code)
        click("Verificar e Entrar")
        waitForHome()
        // The saved username is the typed number with a "v" in front.
        assertEquals("v12345678", prefs.currentUsername)
    }

    /**
     * The peer's own recovery key authorises the reset, and the login that follows uses only the
     * new password.
     */
    @Test fun recoveryKeySetsANewPassword() = ActivityScenario.launch(MainActivity::class.java).use {
        val fabio = backend.peer("fabio", online = false)
        click("Entrar com Usuário e Senha")
        click("Esqueci minha senha")
        type("Nome de usuário", "fabio")
        type("Chave de recuperação", fabio.recoveryKey)
        type("Nova senha", "nova-senha")
        click("Redefinir Senha")
        waitForText("Bem-vindo de volta")
        type("Nome de usuário", "fabio")
        type("Senha", "nova-senha")
        click("Entrar")
        waitForHome()
    }

    /**
     * The login and the biometric flag are set before launch, so the activity opens locked and
     * home's "Nova conversa" node must be absent.
     */
    @Test fun biometricLockHidesTheContent() {
        backend.loginApp("gabi")
        prefs.isBiometricEnabled = true
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Desbloquear com Biometria").assertExists()
            assertTrue(compose.onAllNodesWithContentDescription("Nova conversa").fetchSemanticsNodes().isEmpty())
        }
    }
}
