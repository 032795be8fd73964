/*
 * Exercises the contacts, QR and phone-book features through MainActivity. Each test creates
 * offline peers, logs the app user in through the backend, and launches the activity. It then
 * compares the server's state, the local Room tables and the conversation shown by the activity's
 * ChatViewModel. The helpers after the class fake the system contacts provider with Robolectric's
 * resolver. phoneBook sets what the sync reads, phoneBookRows reads back the batch the sync
 * applied, and phoneBookEntry builds the intent a contacts app would send for one of those rows.
 * launch() and the @After method share the scenario field, so only one activity runs at a time.
 */
package com.valvavo.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.valvavo.app.data.remote.model.AddContactRequest
import com.valvavo.app.sync.ContactSyncHelper
import com.valvavo.app.ui.chat.ChatViewModel
import com.valvavo.app.ui.contacts.qrCodeBitmap
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowToast

/**
 * Issue 10 jobs H1–H6 from MainActivity's contacts and QR screens against the stand-in server. The
 * screens' coroutines run on a standard test dispatcher, so they resume on the test's main thread, where
 * the app navigates and shows its toasts, as on a device.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The whole contacts list on screen. No wider than 320dp: Robolectric lays a dialog's window out over the
// whole display while Android measures a wrap-content window first at its preferred dialog width (320dp),
// so a text field in a dialog is measured at two widths on every layout, its new text layout asks for
// another, and the compose test's idling (which requests a layout while one is pending) never settles.
@Config(qualifiers = "w320dp-h800dp")
@OptIn(ExperimentalTestApi::class)
class ContactJobsTest {
    private val backend = TestBackend()
    private val compose = createEmptyComposeRule(StandardTestDispatcher())

    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private val app get() = ValvaVoApp.instance
    private var scenario: ActivityScenario<MainActivity>? = null
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Compares the latest toast's text exactly, so an older toast with the same text still
     * satisfies it unless ShadowToast is reset.
     */
    private fun waitToast(text: String) = compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }
    private fun localContact(userId: String) = runBlocking { app.database.contactDao().getContactByUserId(userId) }
    /**
     * A copy of the user's contacts on the server, contact id to nickname, or null when there is
     * none.
     */
    private fun serverContacts(userId: String) = backend.serverState { user(userId).contacts.toMap() }

    /** The app's socket is closed on purpose, so it does not keep reconnecting to this test's server in later tests. */
    @After fun close() {
        app.connectionManager.disconnect()
        // Closing the scenario after the disconnect ends the activity this test launched.
        scenario?.close()
    }

    private fun launch(intent: Intent? = null) {
        scenario?.close()
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }

    /** The app started on home, then its contacts screen from "Pesquisar". */
    private fun showContacts() {
        launch()
        compose.onNodeWithContentDescription("Pesquisar").performClick()
        // "Meu Espaço" appears only on the contacts screen, so it serves as the sign that the
        // screen is shown.
        compose.waitUntil(10_000) { shown("Meu Espaço") }
    }

    /** The conversation and the other user of the chat the app shows (nulls on other screens). */
    private fun openChat(): Pair<String?, String?> {
        var vm: ChatViewModel? = null
        // onActivity runs synchronously, so vm is set when the next line reads it. The values come
        // from the activity's ViewModelProvider.
        scenario!!.onActivity { vm = ViewModelProvider(it)[ChatViewModel::class.java] }
        return vm!!.currentConversationId.value to vm!!.currentOtherUserId.value
    }

    /**
     * The chat counts as open once its other user is userId.
     */
    private fun waitChatWith(userId: String) = compose.waitUntil(10_000) { openChat().second == userId }

    private fun backToContacts() {
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(10_000) { shown("Meu Espaço") }
    }

    private fun addInDialog(term: String) {
        compose.onNodeWithText("Adicionar").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(term)
        // The dialog's confirm button is also labelled "Adicionar". onLast takes the last match,
        // the one inside the dialog, rather than the screen's button.
        compose.onAllNodesWithText("Adicionar").onLast().performClick()
    }

    /**
     * Bob is added through the API, so he starts in the local list. Searching "car" must hide him
     * and find Carla on the server, and tapping her must open a chat whose conversation is the one
     * stored locally for her.
     */
    @Test fun h1SearchFiltersContactsFindsUsersAndStartsAChat() {
        val bob = backend.peer("bob", online = false)
        val carla = backend.peer("carla", online = false)
        backend.loginApp("alice")
        runBlocking { app.apiService.addContact(AddContactRequest(bob.id)) }
        showContacts()
        compose.waitUntil(10_000) { shown("Bob") }

        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("car")
        compose.waitUntil(10_000) { shown("Carla") }
        assertFalse(shown("Bob"))
        compose.onNodeWithText("Carla").performClick()
        waitChatWith(carla.id)

        val conv = runBlocking { app.database.conversationDao().getConversationByUserId(carla.id) }
        assertEquals(openChat().first, conv!!.id)
        assertTrue(shown("Carla"))
    }

    @Test fun h2AddByIdEditTheNicknameAndDelete() {
        val bob = backend.peer("bob", online = false)
        val aliceId = backend.loginApp("alice")
        showContacts()

        addInDialog(bob.id)
        waitChatWith(bob.id)
        // A contact added by id has no nickname yet, hence null on the server.
        assertEquals(mapOf(bob.id to null), serverContacts(aliceId))
        backToContacts()
        compose.waitUntil(10_000) { shown("Bob") }

        compose.onNodeWithContentDescription("Editar apelido").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Bobão")
        compose.onNodeWithText("Salvar").performClick()
        // The server is waited on first, then the local row must carry the same nickname.
        compose.waitUntil(10_000) { serverContacts(aliceId)[bob.id] == "Bobão" }
        assertEquals("Bobão", localContact(bob.id)!!.customName)
        assertTrue(shown("Bobão"))

        // Deleting must clear the server entry, the local contact and the local conversation with
        // that user.
        compose.onNodeWithContentDescription("Excluir contato").performClick()
        compose.onNodeWithText("Excluir").performClick()
        waitToast("Contato excluído com sucesso")
        assertEquals(emptyMap<String, String?>(), serverContacts(aliceId))
        assertNull(localContact(bob.id))
        assertNull(runBlocking { app.database.conversationDao().getConversationByUserId(bob.id) })
    }

    @Test fun addingOneselfOrAnUnknownUserIsRefused() {
        val aliceId = backend.loginApp("alice")
        showContacts()

        // The user's own handle gets the same "Usuário não encontrado" as an unknown handle.
        addInDialog("@alice")
        waitToast("Usuário não encontrado")
        // Reset so that the second wait cannot pass on the first toast.
        ShadowToast.reset()
        compose.onNode(hasSetTextAction()).performTextReplacement("@ninguem")
        compose.onAllNodesWithText("Adicionar").onLast().performClick()
        waitToast("Usuário não encontrado")

        assertNull(openChat().first)
        assertEquals(emptyMap<String, String?>(), serverContacts(aliceId))
        assertEquals(emptyList<Any>(), runBlocking { app.database.contactDao().getAllContacts() })
    }

    @Test fun aDuplicateContactIsNotAddedTwice() {
        val bob = backend.peer("bob", online = false)
        val aliceId = backend.loginApp("alice")
        showContacts()

        addInDialog("@bob")
        waitChatWith(bob.id)
        backToContacts()
        addInDialog("@bob")
        waitChatWith(bob.id)
        backToContacts()

        compose.waitUntil(10_000) { shown("Bob") }
        assertEquals(1, compose.onAllNodesWithText("Bob").fetchSemanticsNodes().size)
        assertEquals(listOf(bob.id), runBlocking { app.database.contactDao().getAllContacts() }.map { it.contactUserId })
        assertEquals(setOf(bob.id), serverContacts(aliceId).keys)
    }

    @Test fun h3ShowsMyCodeAndScanningOneAddsTheContactAndOpensTheChat() {
        val bob = backend.peer("bob", online = false)
        val aliceId = backend.loginApp("alice")
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
        val picture = File(app.cacheDir, "codigo_bob.png")
        // qrCodeBitmap encodes "@bob" and the PNG is written to the cache so the gallery can hand
        // back its file URI.
        picture.outputStream().use { qrCodeBitmap("@bob").compress(Bitmap.CompressFormat.PNG, 100, it) }
        launch()
        compose.onNodeWithContentDescription("QR Code").performClick()
        compose.onNodeWithContentDescription("Meu QR Code").assertExists()
        compose.onNodeWithText("@alice").assertExists()

        compose.onNodeWithText("Escanear código").performClick()
        compose.onNodeWithContentDescription("Galeria").performClick()
        // The gallery picker answered as Android does, with the picture's URI
        scenario!!.onActivity { activity ->
            val picker = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        // The "Enviar" button appears only after the picture has been decoded. Tapping it must add
        // Bob on the server and open his chat.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Enviar").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Enviar").performClick()
        waitChatWith(bob.id)

        assertEquals(setOf(bob.id), serverContacts(aliceId).keys)
    }

    /**
     * "Meu Espaço" must open a conversation whose only member is the user, stored locally with the
     * user as the other party.
     */
    @Test fun h4MySpaceOpensTheChatWithMyself() {
        val aliceId = backend.loginApp("alice")
        showContacts()

        compose.onNodeWithText("Meu Espaço").performClick()
        waitChatWith(aliceId)

        val conv = openChat().first!!
        assertEquals(setOf(aliceId), backend.serverState { conversations.getValue(conv).members.toSet() })
        assertEquals(aliceId, runBlocking { app.database.conversationDao().getConversationById(conv) }!!.otherUserId)
    }

    @Test fun h5SyncMatchesPhoneContactsOnTheServerWritesNativeEntriesAndTheChatEntryOpensTheChat() {
        val bia = backend.peer("bia", online = false)
        // The server holds Bia's number in full international form, while the phone book below
        // writes it as "(11) 98765-4321". One match out of two entries means those two forms must
        // match and the bakery number must not.
        backend.serverState { user(bia.id).phoneNumber = "+5511987654321" }
        val aliceId = backend.loginApp("alice")
        phoneBook(app, "Bia da escola" to "(11) 98765-4321", "Padaria" to "11 3333-4444")
        showContacts()

        compose.onNodeWithText("Sincronizar").performClick()
        waitToast("1 contato(s) encontrados na agenda")

        compose.waitUntil(10_000) { shown("Bia") }
        assertEquals(setOf(bia.id), serverContacts(aliceId).keys)
        assertNotNull(localContact(bia.id))
        // rows[0] is the raw contact, whose SYNC1 holds Bia's id. Exactly one data row must have
        // the chat MIME type, with her id in DATA1.
        val rows = phoneBookRows(app)
        assertEquals(bia.id, rows[0].getAsString(ContactsContract.RawContacts.SYNC1))
        assertEquals(bia.id, rows.single { it.getAsString(ContactsContract.Data.MIMETYPE) == ContactSyncHelper.MIME_CHAT }.getAsString(ContactsContract.Data.DATA1))

        // "Mensagem para Bia" tapped in the phone's contacts app
        launch(phoneBookEntry(app, ContactSyncHelper.MIME_CHAT))
        waitChatWith(bia.id)
        assertEquals(setOf(aliceId, bia.id), backend.serverState { conversations.getValue(openChat().first!!).members.toSet() })
    }

    @Test fun h6NewPhoneBookEntryOpensTheSystemContactsApp() {
        backend.loginApp("alice")
        showContacts()

        compose.onNodeWithText("Nova Agenda").performClick()

        // Consumes started activities until the ACTION_INSERT one; first throws if none was
        // started.
        val intent = generateSequence { shadowOf(app as Application).nextStartedActivity }.first { it.action == Intent.ACTION_INSERT }
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, intent.type)
    }
}

/** The phone's contacts provider (a host part, played by Robolectric's resolver) holding [contacts], name to number. */
internal fun phoneBook(app: Application, vararg contacts: Pair<String, String>) {
    // Every query on Phone.CONTENT_URI now returns this cursor, one row per name and number pair.
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    shadowOf(app.contentResolver).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, RoboCursor().apply {
        setColumnNames(listOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER))
        setResults(contacts.map { arrayOf<Any>(it.first, it.second) }.toTypedArray())
    })
}

/** The rows the app's contact sync wrote to the phone's contacts provider, the raw contact's id resolved. */
internal fun phoneBookRows(app: Application): List<ContentValues> {
    // The batch's back references are resolved as if the raw contact insert had returned id 1.
    // Data rows therefore come back with RAW_CONTACT_ID 1.
    val rawId = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, 1)
    // The operations applied through applyBatch on the contacts authority, in the order they were
    // applied.
    return shadowOf(app.contentResolver).getContentProviderOperations(ContactsContract.AUTHORITY)
        .map { it.resolveValueBackReferences(arrayOf(ContentProviderResult(rawId)), 1) }
}

/**
 * The phone's contacts app opening the app's last written entry of [mimeType]: ACTION_VIEW on its data
 * row, typed with the MIME type. The provider answers the row with its data1 and the contact's name.
 */
internal fun phoneBookEntry(app: Application, mimeType: String): Intent {
    val rows = phoneBookRows(app)
    // The last row of the MIME type, for example the chat row. If there is none, indexOfLast gives
    // -1 and subList throws.
    val entry = rows.indexOfLast { it.getAsString(ContactsContract.Data.MIMETYPE) == mimeType }
    // The display name comes from the nearest StructuredName row before that entry.
    val name = rows.subList(0, entry).last { it.getAsString(ContactsContract.Data.MIMETYPE) == ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }
    // The row's index in the batch doubles as its data id in the URI.
    val row = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, entry.toLong())
    // A query on that row URI returns its DATA1 and the contact's name, which is what the app
    // reads when it handles the view.
    shadowOf(app.contentResolver).setCursor(row, RoboCursor().apply {
        setColumnNames(listOf(ContactsContract.Data.DATA1, ContactsContract.Data.DISPLAY_NAME))
        setResults(arrayOf(arrayOf(rows[entry].getAsString(ContactsContract.Data.DATA1), name.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))))
    })
    return Intent(Intent.ACTION_VIEW).setDataAndType(row, mimeType)
}
