package com.valvavo.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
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
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ActivityScenario
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.valvavo.app.data.remote.model.AddContactRequest
import com.valvavo.app.data.remote.model.CreateGroupRequest
import com.valvavo.app.ui.chat.ChatScreen
import com.valvavo.app.ui.chat.ChatViewModel
import com.valvavo.app.ui.contacts.SearchContactScreen
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * Issue 7 jobs E1–E7: the profile sheet of a chat and the create-group dialog, the app logged in as
 * ana with bia and caio on the stand-in server; each change is checked in another member's view.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp", shadows = [MainLooperToast::class]) // the whole profile sheet on screen, no lazy item left out
@OptIn(ExperimentalTestApi::class)
class GroupJobsTest {
    private val backend = TestBackend()
    private val compose = createEmptyComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private val app get() = ValvaVoApp.instance
    private var backed = false
    private var registry: ActivityResultRegistryOwner? = null
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitShown(text: String) = compose.waitUntil(10_000) { shown(text) }
    private fun described(text: String) = compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = compose.onAllNodesWithText(text).onLast().performClick()
    private val screen = mutableStateOf<@Composable () -> Unit>({})
    private var scenario: ActivityScenario<ComponentActivity>? = null

    /** One activity per test, as the app runs its screens; later screens replace the first. */
    private fun show(content: @Composable () -> Unit) {
        screen.value = content
        if (scenario == null) scenario = ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent {
                val owner = registry
                if (owner == null) screen.value() else CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { screen.value() }
            }
        }
        compose.waitForIdle()
    }

    @After fun closeActivity() { scenario?.close() }

    /** A group created by the app's user (its admin) with [members]. */
    private fun appGroup(title: String, vararg members: Peer): String =
        runBlocking { app.apiService.createGroup(CreateGroupRequest(title, members.map { it.id })) }.body()!!.conversationId

    private fun peerGroup(owner: Peer, title: String, vararg memberIds: String): String =
        owner.post("api/messages/groups", mapOf("title" to title, "memberIds" to memberIds.toList())).get("conversationId").asString

    /** Opens the chat as the app's navigation does, then its profile sheet from the header. */
    private fun openProfile(conv: String, contactId: String, name: String, header: () -> Unit) {
        val vm = ChatViewModel()
        TestBackend.waitFor { runBlocking { app.database.conversationDao().getConversationById(conv) } != null }
        show { ChatScreen(conv, contactId, name, vm, onBack = { backed = true }, onCall = { _, _, _, _ -> }) }
        header()
        waitShown("Mídia, áudios e docs")
    }

    private fun openGroupProfile(conv: String, title: String) =
        openProfile(conv, conv, title) {
            compose.waitUntil(10_000) { described("Membros do grupo") }
            compose.onNodeWithContentDescription("Membros do grupo").performClick()
        }

    @Test fun e1ContactProfileShowsHeaderBioAndTheChatsDocumentsAndGroupProfileItsMembers() {
        val anaId = backend.loginApp("ana")
        val bia = backend.peer("bia")
        val caio = backend.peer("caio", online = false)
        bia.call(backend.url, "PUT", "api/users/profile", mapOf("bio" to "Sempre alegre"))
        val direct = bia.directConversation(anaId)
        bia.emit("chat:send", mapOf("conversationId" to direct, "content" to "data:application/pdf;base64,JVBERi0xLjQ=",
            "messageType" to "file", "iv" to "contrato.pdf|2048|", "clientMessageId" to "doc-1"))
        bia.next("chat:ack")

        openProfile(direct, bia.id, "Bia") { waitShown("Bia"); compose.onNodeWithText("Bia").performClick() }
        waitShown("Sempre alegre")
        assertTrue(shown("@bia") && shown("Áudio") && shown("Mensagem") && shown("Silenciar"))
        click("Docs (1)")
        waitShown("contrato.pdf")

        val group = peerGroup(bia, "Amigos", anaId, caio.id)
        openGroupProfile(group, "Amigos")
        waitShown("Grupo · 3 participantes")
        assertTrue(shown("Caio") && shown("Admin") && shown("Sair do grupo"))
    }

    @Test fun e2RenameAContactAndAGroup() {
        val anaId = backend.loginApp("ana")
        val bia = backend.peer("bia", online = false)
        val caio = backend.peer("caio", online = false)
        runBlocking { app.apiService.addContact(AddContactRequest(bia.id)) }
        openProfile(bia.directConversation(anaId), bia.id, "Bia") { waitShown("Bia"); compose.onNodeWithText("Bia").performClick() }
        compose.onNodeWithContentDescription("Editar nome").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Bia da Escola")
        compose.onNodeWithText("Salvar").performClick()
        TestBackend.waitFor { backend.serverState { user(anaId).contacts[bia.id] } == "Bia da Escola" }
        assertEquals("Bia da Escola", app.preferencesManager.getContactCustomName(bia.id))

        val group = appGroup("Amigos", bia, caio)
        openGroupProfile(group, "Amigos")
        compose.onNodeWithContentDescription("Editar nome").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Amigos da Escola")
        compose.onNodeWithText("Salvar").performClick()
        TestBackend.waitFor { caio.group(backend.url, group)?.get("title")?.asString == "Amigos da Escola" }
        assertTrue(shown("Amigos da Escola"))
    }

    @Test fun e4AddAndRemoveMembersMakeAndRevokeAdminsAndMessageAMember() {
        val anaId = backend.loginApp("ana")
        val bia = backend.peer("bia", online = false)
        val caio = backend.peer("caio", online = false)
        runBlocking { app.apiService.addContact(AddContactRequest(caio.id)) }
        val group = appGroup("Amigos", bia)
        openGroupProfile(group, "Amigos")

        click("Adicionar participantes")
        waitShown("Caio")
        click("Caio")
        click("Adicionar (1)")
        TestBackend.waitFor { bia.members(backend.url, group).containsKey(caio.id) }
        waitShown("3 participantes")

        click("Bia")
        click("Tornar administrador")
        TestBackend.waitFor { bia.members(backend.url, group)[bia.id] == true }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Admin").fetchSemanticsNodes().size == 2 }
        click("Bia")
        click("Remover como administrador")
        TestBackend.waitFor { bia.members(backend.url, group)[bia.id] == false }

        click("Caio")
        click("Remover do grupo")
        click("Remover")
        TestBackend.waitFor { !bia.members(backend.url, group).containsKey(caio.id) }
        assertNull(caio.group(backend.url, group))

        click("Bia")
        click("Conversar com Bia")
        TestBackend.waitFor { backed }
        TestBackend.waitFor { backend.serverState { conversations.values.any { !it.isGroup && it.members == setOf(anaId, bia.id) } } }
    }

    @Test fun e5GroupPermissionsAreSavedAndReachTheMembers() {
        backend.loginApp("ana")
        val bia = backend.peer("bia", online = false)
        val caio = backend.peer("caio", online = false)
        val group = appGroup("Amigos", bia, caio)
        openGroupProfile(group, "Amigos")
        compose.onNodeWithContentDescription("Configurações do grupo").performClick()
        click("Enviar mensagens")
        click("Adicionar participantes")
        compose.onNodeWithText("Salvar").performClick()
        TestBackend.waitFor { bia.group(backend.url, group)?.get("adminOnlyMessage")?.asBoolean == true }
        val seen = caio.group(backend.url, group)!!
        assertTrue(seen.get("adminOnlyAddMembers").asBoolean)
        assertFalse(seen.get("adminOnlyEditInfo").asBoolean)
        TestBackend.waitFor { runBlocking { app.database.conversationDao().getConversationById(group) }!!.adminOnlyMessage }
    }

    @Test fun aMemberSeesNoAdminActions() {
        val anaId = backend.loginApp("ana")
        val bia = backend.peer("bia", online = false)
        val caio = backend.peer("caio", online = false)
        val group = peerGroup(bia, "Amigos", anaId, caio.id)
        bia.call(backend.url, "PUT", "api/messages/groups/$group/permissions", mapOf("adminOnlyEditInfo" to true, "adminOnlyAddMembers" to true))
        openGroupProfile(group, "Amigos")
        waitShown("Caio")
        assertFalse(shown("Adicionar") || described("Editar nome") || described("Alterar foto"))
        assertFalse(described("Configurações do grupo") || described("Remover participante"))
        click("Caio")
        waitShown("Conversar com Caio")
        assertFalse(shown("Tornar administrador") || shown("Remover do grupo"))
    }

    @Test fun aMemberWithoutPermissionToMessageCannotSend() {
        val anaId = backend.loginApp("ana")
        val bia = backend.peer("bia")
        val group = peerGroup(bia, "Avisos", anaId)
        bia.call(backend.url, "PUT", "api/messages/groups/$group/permissions", mapOf("adminOnlyMessage" to true))
        app.connectionManager.connect()
        TestBackend.waitFor { app.connectionManager.isConnected.value }
        val vm = ChatViewModel()
        vm.selectConversation(group)
        vm.sendMessage(group, "Posso falar?")
        TestBackend.waitFor { vm.chatErrorMessage.value != null }
        assertEquals("Somente administradores podem enviar mensagens neste grupo.", vm.chatErrorMessage.value)
        assertTrue(backend.serverState { messages.values.none { it.conversationId == group } })
    }

    @Test fun e6ChangeAndRemoveTheGroupPhoto() {
        backend.loginApp("ana")
        val bia = backend.peer("bia", online = false)
        val group = appGroup("Amigos", bia)
        val picture = File(app.cacheDir, "foto.png")
        picture.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The gallery picker answered as Android does, with the picture's URI
        registry = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Uri.fromFile(picture))
                }
            }
        }
        openGroupProfile(group, "Amigos")
        compose.onNodeWithContentDescription("Alterar foto").performClick()
        click("Escolher da galeria")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Concluir").fetchSemanticsNodes().isNotEmpty() }
        click("Concluir")
        TestBackend.waitFor { bia.group(backend.url, group)?.get("avatarUrl")?.asString?.startsWith("data:image/jpeg;base64,") == true }

        compose.onNodeWithContentDescription("Alterar foto").performClick()
        click("Remover foto")
        TestBackend.waitFor { bia.group(backend.url, group)?.get("avatarUrl")?.isJsonNull != false }
        TestBackend.waitFor { runBlocking { app.database.conversationDao().getConversationById(group) }!!.groupAvatarUrl == null }
    }

    @Test fun e7LeaveAGroup() {
        val anaId = backend.loginApp("ana")
        val bia = backend.peer("bia", online = false)
        val caio = backend.peer("caio", online = false)
        val group = peerGroup(bia, "Amigos", anaId, caio.id)
        openGroupProfile(group, "Amigos")
        click("Sair do grupo")
        click("Sair")
        TestBackend.waitFor { backed }
        assertEquals(setOf(bia.id, caio.id), bia.members(backend.url, group).keys)
        assertNull(runBlocking { app.database.conversationDao().getConversationById(group) })
    }

    @Test fun e3CreateAGroupWithChosenContacts() {
        backend.loginApp("ana")
        val bia = backend.peer("bia")
        val caio = backend.peer("caio", online = false)
        runBlocking { listOf(bia, caio).forEach { app.apiService.addContact(AddContactRequest(it.id)) } }
        var opened: Triple<String, String, String>? = null
        show { SearchContactScreen(onBack = {}, onNavigateToChat = { c, u, n -> opened = Triple(c, u, n) }, onShowQr = {}) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Caio").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Novo Grupo").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Viagem")
        compose.onAllNodesWithText("Bia")[1].performClick()
        compose.onAllNodesWithText("Caio")[1].performClick()
        compose.onNodeWithText("Criar Grupo").performClick()
        compose.waitUntil(10_000) { opened != null }

        val group = opened!!.first
        assertEquals("Viagem", opened!!.third)
        assertTrue(runBlocking { app.database.conversationDao().getConversationById(group) }!!.isGroup)
        assertEquals("Viagem", caio.group(backend.url, group)!!.get("title").asString)
        assertEquals(3, bia.members(backend.url, group).size)
    }
}

private fun Peer.call(url: String, method: String, path: String, payload: Any? = null): String {
    val body = payload?.let { Gson().toJson(it).toRequestBody("application/json".toMediaType()) }
    val request = Request.Builder().url(url + path).header("Authorization", "Bearer $token").method(method, body).build()
    return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
}

/** The group as this member's conversation list shows it (null once it is gone). */
private fun Peer.group(url: String, conv: String): JsonObject? = Gson().fromJson(call(url, "GET", "api/messages/conversations"), JsonArray::class.java)
    .map { it.asJsonObject }.firstOrNull { it.get("conversationId").asString == conv }

/** Member id to admin flag, as this member sees the group. */
private fun Peer.members(url: String, conv: String): Map<String, Boolean> = Gson().fromJson(call(url, "GET", "api/messages/conversations/$conv/members"), JsonArray::class.java)
    .associate { it.asJsonObject.get("id").asString to it.asJsonObject.get("isAdmin").asBoolean }

/**
 * The compose test rule resumes the app's coroutines on the thread that woke them (a worker, after a
 * network call), where a device resumes them on the main thread: toasts are made for the main looper.
 */
@Implements(Toast::class)
class MainLooperToast : ShadowToast() {
    companion object {
        @JvmStatic @Implementation(methodName = "makeText")
        fun makeTextForMainLooper(context: Context, text: CharSequence, duration: Int): Toast =
            Toast(context, Looper.getMainLooper()).apply { setText(text); setDuration(duration) }
    }
}
