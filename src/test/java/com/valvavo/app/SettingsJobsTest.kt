/*
 * Drives MainActivity's settings screen through Compose semantics under Robolectric. Each UI test
 * logs a user in through TestBackend, opens settings with inSettings, acts on rows and dialogs,
 * then checks the result in the server's own state, in PreferencesManager or in Room. The
 * waitShown and TestBackend.waitFor helpers keep the main looper and Compose clock moving until a
 * condition holds, because the app's network replies arrive asynchronously. The answer helper
 * replays the result of an activity the app started for a result. The last two tests call
 * SettingsViewModel directly, without the screen.
 */
package com.valvavo.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.view.WindowManager
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.valvavo.app.crypto.CryptoManager
import com.valvavo.app.data.local.entity.ContactEntity
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.data.remote.AppUpdateManager
import com.valvavo.app.data.remote.model.AddContactRequest
import com.valvavo.app.ui.auth.AuthUiState
import com.valvavo.app.ui.auth.AuthViewModel
import com.valvavo.app.ui.chat.ChatViewModel
import com.valvavo.app.ui.settings.BackupUiState
import com.valvavo.app.ui.settings.SettingsViewModel
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubserver.VersionSettings

/** Issue 11 jobs I1–I9, each from MainActivity's settings screen against the stand-in server, and their rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobsTest {
    private val backend = TestBackend()
    private val compose = createEmptyComposeRule()

    /**
     * The backend is the outer rule, so its before runs first and sets the server URL ahead of any
     * launch, and its after runs last, once the compose rule has finished.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * A getter rather than a stored value, so every access reads the current test's application
     * instance.
     */
    private val app get() = ValvaVoApp.instance
    private val prefs get() = app.preferencesManager
    /**
     * Runs a suspend DAO query with runBlocking on the calling thread and returns its value, so
     * tests can read or seed Room state synchronously.
     */
    private fun <T> db(query: suspend com.valvavo.app.data.local.AppDatabase.() -> T): T = runBlocking { app.database.query() }
    /**
     * Matches substrings and only reports presence, so a missing text yields false instead of
     * failing. "Toque de mensagem:" also matches the label once a ringtone name follows it.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    // Advancing the test clock runs the effects whose network replies came back meanwhile; state they
    // wrote from a worker thread is applied at once
    private fun waitShown(text: String) = compose.waitUntil(30_000) {
        Snapshot.sendApplyNotifications()
        compose.mainClock.advanceTimeByFrame()
        shown(text)
    }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Indexes toggleable nodes in the order the open screen exposes them, so toggle(0) is its
     * first switch; the callers name each switch in a comment.
     */
    private fun toggle(index: Int) = compose.onAllNodes(isToggleable())[index].performClick()

    /** Logs in as [username], starts the app and opens its settings; [block] gets the activity. */
    private fun inSettings(username: String = "ana", login: () -> Unit = { backend.loginApp(username) }, block: (ActivityScenario<MainActivity>, Activity) -> Unit) {
        // Runs before the launch so MainActivity starts already signed in; i2 passes a
        // registration instead, to learn the new account's recovery key.
        login()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithContentDescription("Configurações").performClick()
            // Seeing the handle confirms the settings screen shows the logged-in profile before
            // block runs.
            waitShown("@$username")
            var activity: Activity? = null
            scenario.onActivity { activity = it }
            // onActivity has already run its lambda here, so the non-null assertion holds.
            block(scenario, activity!!)
        }
    }

    /** Scrolls the settings list to the row [title] and opens it. */
    private fun row(title: String) {
        // The first node with a scroll-to-node action is taken as the settings list. Scrolling
        // first brings a row into composition that onNodeWithText could not otherwise find.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(title))
        click(title)
    }

    /**
     * Combining the label with hasSetTextAction picks the editable field, not a plain text node
     * that shares the label. Replacement overwrites any pre-filled value.
     */
    private fun field(label: String, text: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)

    /** Answers the activity the app started for a result, as Android would. */
    private fun answer(activity: Activity, data: Intent?, check: (Intent) -> Unit = {}) {
        // MainActivity's own permission request at start is not the one answered here
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
        // The check runs before the result is delivered, so a test can inspect the intent or
        // prepare what it points at, as i1 does with the photo file.
        check(started.intent)
        // Delivers RESULT_OK with data to the request that was found; waitForIdle then lets
        // Compose react to it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        compose.waitForIdle()
    }

    /**
     * Fails with a null assertion if no such user is registered on the server.
     */
    private fun serverUser(username: String) = backend.serverState { byUsername(username)!! }

    @GraphicsMode(GraphicsMode.Mode.LEGACY) // the native BitmapFactory.decodeFile needs java.io opened to Robolectric
    @Test fun i1EditsProfileWithCameraAvatarAndCopiesId() {
        // Granted before launch, so taking a photo needs no runtime permission prompt.
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
        inSettings { _, activity ->
            compose.onNodeWithContentDescription("Editar perfil").performClick()
            field("Nome", "Ana Souza")
            field("Bio", "Oi, sou a Ana")
            field("Telefone", "+55 11 91234-5678")
            // On Robolectric's narrow default screen the button sits at the dialog's clipped edge
            compose.onNodeWithText("Câmera").performSemanticsAction(SemanticsActions.OnClick)
            answer(activity, Intent()) { intent ->
                val photo = intent.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
                // Writes a 64x64 red JPEG under cacheDir/camera, using the name given by the
                // output URI's last path segment, before RESULT_OK is delivered.
                File(File(app.cacheDir, "camera"), photo.lastPathSegment!!).outputStream().use {
                    Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
                }
            }
            click("Concluir")
            // The toast is the only visible sign that the adjusted photo is ready.
            TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == "Foto ajustada e pronta!" }
            click("Salvar")
            // Saving completes asynchronously, so the test polls until the avatar URL appears
            // before checking the other fields.
            TestBackend.waitFor { serverUser("ana").avatarUrl != null }
            with(serverUser("ana")) {
                assertEquals("Ana Souza", displayName)
                assertEquals("Oi, sou a Ana", bio)
                assertEquals("+55 11 91234-5678", phoneNumber)
                assertTrue(avatarUrl!!.contains("/media/avatars/"))
            }
            click("@ana")
            val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Clicking the handle copies the bare username, without the @.
            assertEquals("ana", clipboard.primaryClip!!.getItemAt(0).text)
        }
    }

    /**
     * A name of only spaces is refused, both on the server and in preferences. A phone number
     * typed and then cancelled is not kept by the editor.
     */
    @Test fun emptyDisplayNameIsNotSavedAndTheEditorStartsFromTheSavedPhone() {
        inSettings { _, _ ->
            compose.onNodeWithContentDescription("Editar perfil").performClick()
            field("Nome", "   ")
            click("Salvar")
            compose.onNodeWithText("Salvar").assertExists() // the dialog stays open
            // "Ana" is the display name Peer registers, made from the username with its first
            // letter upper-cased.
            assertEquals("Ana", serverUser("ana").displayName)
            assertEquals("Ana", prefs.currentDisplayName)
            // a phone typed and cancelled is not what the editor starts from next time
            field("Telefone", "+55 11 90000-0000")
            click("Cancelar")
            compose.onNodeWithContentDescription("Editar perfil").performClick()
            click("Salvar")
            // Ana has no phone on record, so an empty value proves the reopened editor did not
            // carry over the cancelled number.
            assertEquals("", prefs.currentUserPhone)
        }
    }

    @Test fun profileAndPrivacyTheServerRefusesShowTheFailure() {
        inSettings { _, _ ->
            backend.serverState { sessions.clear() } // every request of the app is now refused
            compose.onNodeWithContentDescription("Editar perfil").performClick()
            click("Salvar")
            // waitFor polls ShadowToast's latest toast, since a toast is the only way the failure
            // shows.
            TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == "Não foi possível salvar o perfil no servidor." }
            row("Privacidade")
            click("Salvar")
            TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == "Não foi possível salvar as configurações." }
        }
    }

    @Test fun i2SecurityLocksBlocksScreenshotsTimesMessagesAndShowsTheRecoveryPhrase() {
        var recoveryKey = ""
        // The key is read from RegisterSuccess, the one state that carries it, so this
        // registration replaces the default login.
        val register = {
            val auth = AuthViewModel()
            auth.register("ana", TestBackend.PASSWORD, "Ana")
            TestBackend.waitFor { auth.uiState.value is AuthUiState.RegisterSuccess }
            recoveryKey = (auth.uiState.value as AuthUiState.RegisterSuccess).recoveryKey
        }
        inSettings(login = register) { scenario, activity ->
            row("Segurança")
            toggle(1) // bloquear capturas de tela
            // FLAG_SECURE is checked right after the toggle, with no wait, so the flag must be set
            // on the window at once.
            assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
            toggle(0) // biometria
            // The 24-hour timer reappears below as an expiration 86,400,000 ms (24 × 3,600,000)
            // after createdAt.
            click("24 horas")
            compose.onNodeWithText("Chave de recuperação").performScrollTo().performClick()
            waitShown(recoveryKey)
            click("Fechar")

            val bia = backend.peer("bia")
            val conv = bia.directConversation(prefs.currentUserId!!)
            val before = System.currentTimeMillis()
            // The message is sent straight through ChatViewModel, not the chat screen; the timer
            // chosen in settings still applies to it.
            ChatViewModel().sendMessage(conv, "some amanhã", targetUserId = bia.id)
            TestBackend.waitFor { db { messageDao().getMessagesForConversation(conv) }.isNotEmpty() }
            val sent = db { messageDao().getMessagesForConversation(conv) }.single()
            assertTrue(sent.isEphemeral)
            assertEquals(sent.createdAt + 86_400_000L, sent.expirationTimestamp)
            // createdAt is taken no earlier than the moment just before sending.
            assertTrue(sent.createdAt >= before)

            // Recreating the activity with biometrics enabled must show the lock screen.
            scenario.recreate()
            waitShown("ValvaVo bloqueado")
        }
    }

    @Test fun i3PrivacyIsSentToTheServerAndBlockedUsersCanBeUnblocked() {
        val bia = backend.peer("bia")
        inSettings { _, _ ->
            runBlocking { app.apiService.blockUser(mapOf("blockedUserId" to bia.id)) }
            row("Privacidade")
            toggle(0) // confirmação de leitura
            click("Ninguém")
            click("Salvar")
            // Waits on the last-seen setting, then checks that the read-receipt switch reached
            // both the server and local preferences.
            TestBackend.waitFor { serverUser("ana").lastSeenVisibility == "nobody" }
            assertFalse(serverUser("ana").readReceipts)
            assertFalse(prefs.readReceiptsEnabled)
            // The server no longer shows ana's last seen to bia
            backend.serverState { byUsername("ana")!!.lastSeen = java.time.Instant.now() }
            assertEquals(null, backend.serverState { lastSeenFor(byUsername("ana")!!, bia.id) })

            row("Privacidade")
            click("Usuários bloqueados")
            waitShown("@bia")
            click("Desbloquear")
            TestBackend.waitFor { serverUser("ana").blocked.isEmpty() }
        }
    }

    @Test fun i4ListsSessionsAndDisconnectsTheOthers() {
        inSettings { _, _ ->
            val id = prefs.currentUserId!!
            // Peer's registration and the app's login each leave one session for ana.
            assertEquals(2, backend.serverState { sessions.values.count { it.userId == id } })
            row("Dispositivos conectados")
            waitShown("(este aparelho)")
            // The button becomes enabled only after the session list loads, and clicking it while
            // disabled would do nothing.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Desconectar outros") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            click("Desconectar outros")
            // Only this device's session is left.
            TestBackend.waitFor { backend.serverState { sessions.values.count { it.userId == id } } == 1 }
        }
    }

    @Test fun i5ThemeAndPaletteApplyAtOnce() {
        inSettings { _, activity ->
            fun background(): Float {
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
                return pixels.map { Color.luminance(it) }.average().toFloat()
            }
            val light = background()
            row("Temas e Cores")
            click("Escuro")
            compose.onNodeWithText("Rubi").performScrollTo().performClick()
            // Lets the theme change recompose before the screen is drawn again.
            compose.waitForIdle()
            val dark = background()
            // The thresholds require a clearly light screen before the change (above 0.5) and a
            // clearly dark one after (below 0.25).
            assertTrue(light > 0.5f && dark < 0.25f)
            assertEquals("dark", prefs.appTheme)
            assertEquals("ruby", prefs.paletteFlow.value)
        }
    }

    @Test fun i6NotificationSettingsAndRingtones() {
        inSettings { _, activity ->
            row("Notificações")
            toggle(0)
            toggle(1)
            // The assertions show that the first switch is high-priority notifications and the
            // second is conversation sounds.
            assertFalse(prefs.highPriorityNotifications)
            assertFalse(prefs.conversationSounds)
            click("Toque de mensagem: Padrão do Sistema")
            val tone = Uri.parse("content://media/internal/audio/media/7")
            // The check ensures the app opened the system ringtone picker; the result carries the
            // picked URI in the picker's extra.
            answer(activity, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone)) {
                assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, it.action)
            }
            assertEquals(tone.toString(), prefs.notificationRingtoneUri)
            // The label now names a tone other than the system default.
            assertTrue(shown("Toque de mensagem:") && !shown("Toque de mensagem: Padrão do Sistema"))
        }
    }

    @Test fun i7StorageAndManageContacts() {
        val bia = backend.peer("bia")
        inSettings { _, _ ->
            File(app.cacheDir, "old.bin").writeBytes(ByteArray(2048))
            runBlocking { app.apiService.addContact(AddContactRequest(bia.id)) }
            // The contact is held both on the server and in the local database, and both must be
            // emptied by the removal below.
            db { contactDao().insertAll(listOf(ContactEntity("c1", bia.id, "bia", "Bia", null, null))) }
            row("Armazenamento")
            click("Limpar cache")
            assertFalse(File(app.cacheDir, "old.bin").exists())
            click("Fechar")

            row("Gerenciar Contatos")
            waitShown("@bia")
            click("Bloquear")
            TestBackend.waitFor { bia.id in serverUser("ana").blocked }
            compose.onNodeWithContentDescription("Remover contato").performClick()
            TestBackend.waitFor { db { contactDao().getAllContacts() }.isEmpty() }
            TestBackend.waitFor { serverUser("ana").contacts.isEmpty() }
        }
    }

    @Test fun i8AboutChecksForUpdates() {
        // The server reports a newer version for the check to find.
        backend.serverState { versions = VersionSettings(latestVersion = "1.2.0", latestVersionCode = 30) }
        try {
            inSettings { _, _ ->
                row("Sobre o app")
                waitShown("Versão")
                click("Verificar atualizações")
                TestBackend.waitFor { AppUpdateManager.updateState.value?.latestVersion == "1.2.0" }
            }
        } finally {
            // AppUpdateManager is reached statically, so its state is reset even when the test
            // fails, and it does not carry over.
            AppUpdateManager.dismiss()
        }
    }

    @Test fun i9BackupToAFileAndRestoreWithThePassphrase() {
        val file = File(app.filesDir, "escolhido.enc")
        val picked = Uri.parse("content://com.android.providers.downloads.documents/document/42")
        // Both suppliers map the same content URI to one real file, so the backup written through
        // the content resolver is the one read back on restore.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(picked) { file.outputStream() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { file.inputStream() }
        inSettings { _, activity ->
            val conv = "conv-backup"
            // A message exists only locally, so the backup must carry it for the restore to bring
            // it back.
            db { messageDao().insertOrUpdate(MessageEntity("m1", conv, "x", "guardada", status = "read", createdAt = 1L)) }
            row("Fazer backup")
            field("Senha do backup", "frase certa")
            click("Salvar backup em arquivo")
            answer(activity, Intent().setData(picked))
            waitShown("Backup 100% completo")
            assertTrue(file.length() > 0)
            click("OK")

            // The message is removed, so only a successful restore can bring it back.
            db { messageDao().deletePermanently("m1") }
            field("Senha do backup", "frase errada")
            click("Restaurar de arquivo")
            answer(activity, Intent().setData(picked))
            // A wrong passphrase ends in the error text and leaves the database without m1.
            waitShown("Senha incorreta ou arquivo de backup inválido.")
            click("OK")

            field("Senha do backup", "frase certa")
            click("Restaurar de arquivo")
            answer(activity, Intent().setData(picked))
            waitShown("Backup 100% restaurado")
            assertEquals("guardada", db { messageDao().getMessageById("m1") }!!.content)
        }
    }

    @Test fun backupKeepsServerTimesAndItsOwnSaltAndARestoreIsNoNewBackup() {
        val ana = backend.loginApp("ana")
        val conv = backend.peer("bia").directConversation(ana)
        val vm = SettingsViewModel()
        vm.createEncryptedBackup("frase")
        TestBackend.waitFor { vm.backupState.value is BackupUiState.Success }
        // the conversation fetched from the server keeps the server's time
        assertEquals(backend.serverState { conversations[conv]!!.createdAt.toEpochMilli() }, db { conversationDao().getConversationById(conv) }!!.lastMessageAt)
        // The backup file is JSON whose salt field is Base64; the salt decodes to 16 bytes.
        val salt = Gson().fromJson(File(app.filesDir, "valvavo_backup.enc").readText(), Map::class.java)["salt"] as String
        assertEquals(16, android.util.Base64.decode(salt, 0).size)
        val made = prefs.lastBackupTimestamp
        vm.restoreEncryptedBackup("frase")
        TestBackend.waitFor { (vm.backupState.value as? BackupUiState.Success)?.message?.contains("restaurado") == true }
        // A restore leaves lastBackupTimestamp unchanged.
        assertEquals(made, prefs.lastBackupTimestamp)
    }

    /**
     * The payload is valid for the passphrase, but its app field names another messenger. The
     * refusal uses the same message as a failed decryption.
     */
    @Test fun backupFromAnotherAppIsRefused() {
        backend.loginApp("ana")
        val crypto = CryptoManager()
        val key = crypto.deriveKeyFromPassphrase("frase", "valvavo_backup_salt_2026".toByteArray())
        val other = Gson().toJson(crypto.encrypt("""{"app":"OutroMensageiro","messages":[]}""", key))
        val vm = SettingsViewModel()
        vm.restoreEncryptedBackup("frase", other.byteInputStream())
        TestBackend.waitFor { vm.backupState.value is BackupUiState.Error }
        assertEquals("Integridade do arquivo de backup corrompida ou senha incorreta.", (vm.backupState.value as BackupUiState.Error).message)
    }
}
