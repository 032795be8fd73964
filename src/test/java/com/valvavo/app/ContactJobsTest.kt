package com.valvavo.app

import android.Manifest
import android.app.Application
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.valvavo.app.data.remote.model.AddContactRequest
import com.valvavo.app.sync.ContactSyncHelper
import com.valvavo.app.ui.contacts.QRCodeScreen
import com.valvavo.app.ui.contacts.SearchContactScreen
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
 * Issue 10 jobs H1–H6 on the contacts and QR screens against the stand-in server. The screens'
 * coroutines run on a standard test dispatcher, so they resume on the test thread, where the app's
 * toasts can be shown.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class)
class ContactJobsTest {
    private val backend = TestBackend()
    private val compose = createComposeRule(StandardTestDispatcher())

    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private val app get() = ValvaVoApp.instance
    private var opened: Triple<String, String, String>? = null
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitToast(text: String) = compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }
    private fun localContact(userId: String) = runBlocking { app.database.contactDao().getContactByUserId(userId) }
    private fun serverContacts(userId: String) = backend.serverState { user(userId).contacts.toMap() }

    /** The app's socket is closed on purpose, so it does not keep reconnecting to this test's server in later tests. */
    @After fun closeSocket() = app.connectionManager.disconnect()

    private fun showContacts() = compose.setContent {
        SearchContactScreen(onBack = {}, onNavigateToChat = { c, u, n -> opened = Triple(c, u, n) }, onShowQr = {})
    }

    private fun addInDialog(term: String) {
        compose.onNodeWithText("Adicionar").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(term)
        compose.onAllNodesWithText("Adicionar").onLast().performClick()
    }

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
        compose.waitUntil(10_000) { opened != null }

        assertEquals(carla.id to "Carla", opened!!.second to opened!!.third)
        val conv = runBlocking { app.database.conversationDao().getConversationByUserId(carla.id) }
        assertEquals(opened!!.first, conv!!.id)
    }

    @Test fun h2AddByIdEditTheNicknameAndDelete() {
        val bob = backend.peer("bob", online = false)
        val aliceId = backend.loginApp("alice")
        showContacts()

        addInDialog(bob.id)
        compose.waitUntil(10_000) { opened != null && shown("Bob") }
        assertEquals(bob.id, opened!!.second)
        assertEquals(mapOf(bob.id to null), serverContacts(aliceId))

        compose.onNodeWithContentDescription("Editar apelido").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Bobão")
        compose.onNodeWithText("Salvar").performClick()
        compose.waitUntil(10_000) { serverContacts(aliceId)[bob.id] == "Bobão" }
        assertEquals("Bobão", localContact(bob.id)!!.customName)
        assertTrue(shown("Bobão"))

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

        addInDialog("@alice")
        waitToast("Usuário não encontrado")
        ShadowToast.reset()
        compose.onNode(hasSetTextAction()).performTextReplacement("@ninguem")
        compose.onAllNodesWithText("Adicionar").onLast().performClick()
        waitToast("Usuário não encontrado")

        assertNull(opened)
        assertEquals(emptyMap<String, String?>(), serverContacts(aliceId))
        assertEquals(emptyList<Any>(), runBlocking { app.database.contactDao().getAllContacts() })
    }

    @Test fun aDuplicateContactIsNotAddedTwice() {
        val bob = backend.peer("bob", online = false)
        val aliceId = backend.loginApp("alice")
        showContacts()

        addInDialog("@bob")
        compose.waitUntil(10_000) { opened != null }
        opened = null
        addInDialog("@bob")
        compose.waitUntil(10_000) { opened != null }

        compose.waitUntil(10_000) { shown("Bob") }
        assertEquals(1, compose.onAllNodesWithText("Bob").fetchSemanticsNodes().size)
        assertEquals(listOf(bob.id), runBlocking { app.database.contactDao().getAllContacts() }.map { it.contactUserId })
        assertEquals(setOf(bob.id), serverContacts(aliceId).keys)
    }

    @Config(qualifiers = "w360dp-h800dp")
    @Test fun h3ShowsMyCodeAndScanningOneAddsTheContactAndOpensTheChat() {
        val bob = backend.peer("bob", online = false)
        val aliceId = backend.loginApp("alice")
        val context = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        val picture = File(context.cacheDir, "codigo_bob.png")
        picture.outputStream().use { qrCodeBitmap("@bob").compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The camera's gallery picker answered as Android does, with the picture's URI
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Uri.fromFile(picture))
                }
            }
        }
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                QRCodeScreen(onBack = {}, onAddedSuccessfully = { c, u, n -> opened = Triple(c, u, n) })
            }
        }
        compose.onNodeWithContentDescription("Meu QR Code").assertExists()
        compose.onNodeWithText("@alice").assertExists()

        compose.onNodeWithText("Escanear código").performClick()
        compose.onNodeWithContentDescription("Galeria").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Enviar").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Enviar").performClick()
        compose.waitUntil(10_000) { opened != null }

        assertEquals(bob.id to "Bob", opened!!.second to opened!!.third)
        assertEquals(setOf(bob.id), serverContacts(aliceId).keys)
    }

    @Test fun h4MySpaceOpensTheChatWithMyself() {
        val aliceId = backend.loginApp("alice")
        showContacts()

        compose.onNodeWithText("Meu Espaço").performClick()
        compose.waitUntil(10_000) { opened != null }

        assertEquals(aliceId, opened!!.second)
        assertEquals(setOf(aliceId), backend.serverState { conversations.getValue(opened!!.first).members.toSet() })
        assertEquals(aliceId, runBlocking { app.database.conversationDao().getConversationById(opened!!.first) }!!.otherUserId)
    }

    @Test fun h5SyncMatchesPhoneContactsOnTheServerAndWritesNativeEntries() {
        val bia = backend.peer("bia", online = false)
        backend.serverState { user(bia.id).phoneNumber = "+5511987654321" }
        val aliceId = backend.loginApp("alice")
        val context = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val resolver = shadowOf(context.contentResolver)
        resolver.setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, RoboCursor().apply {
            setColumnNames(listOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER))
            setResults(arrayOf(arrayOf("Bia da escola", "(11) 98765-4321"), arrayOf("Padaria", "11 3333-4444")))
        })
        showContacts()

        compose.onNodeWithText("Sincronizar").performClick()
        waitToast("1 contato(s) encontrados na agenda")

        compose.waitUntil(10_000) { shown("Bia") }
        assertEquals(setOf(bia.id), serverContacts(aliceId).keys)
        assertNotNull(localContact(bia.id))
        val rawId = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, 1)
        val rows = resolver.getContentProviderOperations(ContactsContract.AUTHORITY)
            .map { it.resolveValueBackReferences(arrayOf(ContentProviderResult(rawId)), 1) }
        assertEquals(bia.id, rows[0].getAsString(ContactsContract.RawContacts.SYNC1))
        val chat = rows.single { it.getAsString(ContactsContract.Data.MIMETYPE) == ContactSyncHelper.MIME_CHAT }
        assertEquals(bia.id, chat.getAsString(ContactsContract.Data.DATA1))
    }

    @Test fun h6NewPhoneBookEntryOpensTheSystemContactsApp() {
        backend.loginApp("alice")
        showContacts()

        compose.onNodeWithText("Nova Agenda").performClick()

        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, intent.action)
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, intent.type)
    }
}
