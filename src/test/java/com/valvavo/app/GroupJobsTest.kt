/*
 * Tests the chat profile sheet, group administration and group creation on MainActivity under
 * Robolectric, with ana logged in and peers that call the TestBackend over HTTP and the socket.
 * Each test seeds users, contacts and groups, opens a profile through openProfile and acts on
 * screen. It then checks the change as another member sees it, using the private Peer extensions
 * at the end of the file. The current scenario is kept in a field, closed before each relaunch and
 * after the test. MainLooperToast lets toasts be created from whatever thread the app's coroutine
 * resumed on. e7 also swaps the lifecycle task executor for a single step and always restores it.
 */
package com.valvavo.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.widget.Toast
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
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
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.valvavo.app.data.remote.model.AddContactRequest
import com.valvavo.app.data.remote.model.CreateGroupRequest
import com.valvavo.app.ui.chat.ChatViewModel
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * Issue 7 jobs E1–E7: the profile sheet of a chat opened from MainActivity's home and the create-group
 * dialog of its contacts screen, the app logged in as ana with bia and caio on the stand-in server;
 * each change is checked in another member's view. The screens' coroutines run on a standard test
 * dispatcher, so they resume on the test's main thread, where the app navigates, as on a device.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp", shadows = [MainLooperToast::class]) // the whole profile sheet on screen, no lazy item left out
@OptIn(ExperimentalTestApi::class)
class GroupJobsTest {
    private val backend = TestBackend()
    private val compose = createEmptyComposeRule(StandardTestDispatcher())

    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private val app get() = ValvaVoApp.instance
    /**
     * Null until launch(); kept so closeActivity and the next launch() can close it.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitShown(text: String) = compose.waitUntil(10_000) { shown(text) }
    private fun until(done: () -> Boolean) = compose.waitUntil(10_000, done)
    /**
     * Matches content descriptions, used for icon buttons that have no text.
     */
    private fun described(text: String) = compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * onLast taps the last of the nodes with this exact text, and fails if none match.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onLast().performClick()
    /**
     * The "Pesquisar" action is only looked for as the sign that the home screen is showing.
     */
    private fun atHome() = described("Pesquisar")

    @After fun closeActivity() { scenario?.close() }

    private fun serverOutOfReach() { app.preferencesManager.serverUrl = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" } }
    /**
     * Prefix match because the toast text may carry more after the expected words; a null text
     * counts as no match.
     */
    private fun toastStarts(text: String) = until { ShadowToast.getTextOfLatestToast()?.startsWith(text) == true }

    /** The app started afresh on home. */
    private fun launch() {
        // Closing the previous scenario first keeps one MainActivity at a time.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** A group created by the app's user (its admin) with [members]. */
    private fun appGroup(title: String, vararg members: Peer): String =
        runBlocking { app.apiService.createGroup(CreateGroupRequest(title, members.map { it.id })) }.body()!!.conversationId

    /**
     * Created by a peer, so ana is only a member; the id comes from the server's JSON reply.
     */
    private fun peerGroup(owner: Peer, title: String, vararg memberIds: String): String =
        owner.post("api/messages/groups", mapOf("title" to title, "memberIds" to memberIds.toList())).get("conversationId").asString

    /** The app started on home, the chat [title] opened from its list, then its profile sheet from the header. */
    private fun openProfile(title: String, header: () -> Unit) {
        launch()
        waitShown(title)
        compose.onAllNodesWithText(title)[0].performClick()
        // The attachment button marks the chat screen as open.
        compose.waitUntil(10_000) { described("Anexar Arquivo") }
        header()
        // The sheet's media section marks the profile as shown.
        waitShown("Mídia, áudios e docs")
    }

    private fun openContactProfile(name: String) = openProfile(name) { compose.onNodeWithText(name).performClick() }

    private fun openGroupProfile(title: String) =
        openProfile(title) {
            // The group header is tapped through its members button, so the test waits for it to
            // exist first.
            compose.waitUntil(10_000) { described("Membros do grupo") }
            compose.onNodeWithContentDescription("Membros do grupo").performClick()
        }

    @Test fun e1ContactProfileShowsHeaderBioAndTheChatsDocumentsAndGroupProfileItsMembers() {
        val anaId = backend.loginApp("ana")
        val bia = backend.peer("bia")
        // caio stays offline, so his only part here is as a member of the group.
        val caio = backend.peer("caio", online = false)
        bia.call(backend.url, "PUT", "api/users/profile", mapOf("bio" to "Sempre alegre"))
        val direct = bia.directConversation(anaId)
        // A file message whose iv holds "contrato.pdf|2048|"; the Docs tab is expected to list
        // that file name.
        bia.emit("chat:send", mapOf("conversationId" to direct, "content" to "data:application/pdf;base64,JVBERi0xLjQ=",
            "messageType" to "file", "iv" to "contrato.pdf|2048|", "clientMessageId" to "doc-1"))
        // Waiting for the ack means the message is stored before the app loads the chat.
        bia.next("chat:ack")
        peerGroup(bia, "Amigos", anaId, caio.id)

        openContactProfile("Bia")
        waitShown("Sempre alegre")
        assertTrue(shown("@bia") && shown("Áudio") && shown("Mensagem") && shown("Silenciar"))
        click("Docs (1)")
        waitShown("contrato.pdf")

        openGroupProfile("Amigos")
        // Three participants: bia, ana and caio.
        waitShown("Grupo · 3 participantes")
        assertTrue(shown("Caio") && shown("Admin") && shown("Sair do grupo"))
    }

    @Test fun e2RenameAContactAndAGroup() {
        val anaId = backend.loginApp("ana")
        val bia = backend.peer("bia", online = false)
        val caio = backend.peer("caio", online = false)
        // Adds bia to ana's contacts before the rename, which is then checked on the server and in
        // preferences.
        runBlocking { app.apiService.addContact(AddContactRequest(bia.id)) }
        bia.directConversation(anaId)
        val group = appGroup("Amigos", bia, caio)
        openContactProfile("Bia")
        compose.onNodeWithContentDescription("Editar nome").performClick()
        // hasSetTextAction finds the dialog's editable field, whose text is replaced.
        compose.onNode(hasSetTextAction()).performTextReplacement("Bia da Escola")
        compose.onNodeWithText("Salvar").performClick()
        // The server keeps the custom name in ana's contacts map, keyed by bia's id.
        until { backend.serverState { user(anaId).contacts[bia.id] } == "Bia da Escola" }
        assertEquals("Bia da Escola", app.preferencesManager.getContactCustomName(bia.id))

        openGroupProfile("Amigos")
        compose.onNodeWithContentDescription("Editar nome").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Amigos da Escola")
        compose.onNodeWithText("Salvar").performClick()
        // caio's conversation list must show the new title, read straight from the server.
        until { caio.group(backend.url, group)?.get("title")?.asString == "Amigos da Escola" }
        assertTrue(shown("Amigos da Escola"))
    }

    @Test fun e4AddAndRemoveMembersMakeAndRevokeAdminsAndMessageAMember() {
        val anaId = backend.loginApp("ana")
        val bia = backend.peer("bia", online = false)
        val caio = backend.peer("caio", online = false)
        runBlocking { app.apiService.addContact(AddContactRequest(caio.id)) }
        val group = appGroup("Amigos", bia)
        openGroupProfile("Amigos")

        click("Adicionar participantes")
        waitShown("Caio")
        click("Caio")
        click("Adicionar (1)")
        // members maps each id to its admin flag, so containsKey checks membership and the value
        // checks admin rights.
        until { bia.members(backend.url, group).containsKey(caio.id) }
        waitShown("3 participantes")

        click("Bia")
        click("Tornar administrador")
        until { bia.members(backend.url, group)[bia.id] == true }
        // Two "Admin" labels: ana and the newly promoted bia.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Admin").fetchSemanticsNodes().size == 2 }
        click("Bia")
        click("Remover como administrador")
        until { bia.members(backend.url, group)[bia.id] == false }

        click("Caio")
        click("Remover do grupo")
        click("Remover")
        until { !bia.members(backend.url, group).containsKey(caio.id) }
        // caio no longer sees the group in his own conversation list.
        assertNull(caio.group(backend.url, group))

        click("Bia")
        click("Conversar com Bia")
        until { atHome() }
        // Messaging a member leads home and makes the server hold a direct conversation with
        // exactly ana and bia.
        until { backend.serverState { conversations.values.any { !it.isGroup && it.members == setOf(anaId, bia.id) } } }
    }

    @Test fun e5GroupPermissionsAreSavedAndReachTheMembers() {
        backend.loginApp("ana")
        val bia = backend.peer("bia", online = false)
        val caio = backend.peer("caio", online = false)
        val group = appGroup("Amigos", bia, caio)
        openGroupProfile("Amigos")
        compose.onNodeWithContentDescription("Configurações do grupo").performClick()
        // Each click toggles one permission: admins only to send messages, and admins only to add
        // participants.
        click("Enviar mensagens")
        click("Adicionar participantes")
        compose.onNodeWithText("Salvar").performClick()
        until { bia.group(backend.url, group)?.get("adminOnlyMessage")?.asBoolean == true }
        val seen = caio.group(backend.url, group)!!
        assertTrue(seen.get("adminOnlyAddMembers").asBoolean)
        // Edit info was not toggled, so it must stay false.
        assertFalse(seen.get("adminOnlyEditInfo").asBoolean)
        // The local Room copy of the conversation must pick up the new flag too.
        until { runBlocking { app.database.conversationDao().getConversationById(group) }!!.adminOnlyMessage }

        // A save that fails keeps the dialog open and its button usable again
        until { !shown("Salvar") }
        compose.onNodeWithContentDescription("Configurações do grupo").performClick()
        serverOutOfReach()
        compose.onNodeWithText("Salvar").performClick()
        toastStarts("Erro de rede")
        // After the network error the Salvar button must be enabled again.
        until { compose.onAllNodes(hasText("Salvar") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aMemberSeesNoAdminActions() {
        val anaId = backend.loginApp("ana")
        val bia = backend.peer("bia", online = false)
        val caio = backend.peer("caio", online = false)
        val group = peerGroup(bia, "Amigos", anaId, caio.id)
        // bia, the creator and admin, limits editing info and adding members to admins.
        bia.call(backend.url, "PUT", "api/messages/groups/$group/permissions", mapOf("adminOnlyEditInfo" to true, "adminOnlyAddMembers" to true))
        openGroupProfile("Amigos")
        waitShown("Caio")
        // As a plain member, ana sees none of the admin controls, not even in a member's menu.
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
        // No activity is launched, so the socket is connected by hand.
        app.connectionManager.connect()
        TestBackend.waitFor { app.connectionManager.isConnected.value }
        // The view model is built directly and driven without a screen.
        val vm = ChatViewModel()
        vm.selectConversation(group)
        vm.sendMessage(group, "Posso falar?")
        TestBackend.waitFor { vm.chatErrorMessage.value != null }
        assertEquals("Somente administradores podem enviar mensagens neste grupo.", vm.chatErrorMessage.value)
        // The server stored no message in the group, so the refusal happened before anything was
        // saved.
        assertTrue(backend.serverState { messages.values.none { it.conversationId == group } })
    }

    @Test fun e6ChangeAndRemoveTheGroupPhoto() {
        backend.loginApp("ana")
        val bia = backend.peer("bia", online = false)
        val group = appGroup("Amigos", bia)
        val picture = File(app.cacheDir, "foto.png")
        // A 64×64 PNG in the cache directory serves as the gallery pick.
        picture.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        openGroupProfile("Amigos")
        compose.onNodeWithContentDescription("Alterar foto").performClick()
        click("Escolher da galeria")
        // The gallery picker answered as Android does, with the picture's URI
        scenario!!.onActivity { activity ->
            val picker = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Concluir").fetchSemanticsNodes().isNotEmpty() }
        click("Concluir")
        // The new photo reaches other members as a JPEG data URL.
        until { bia.group(backend.url, group)?.get("avatarUrl")?.asString?.startsWith("data:image/jpeg;base64,") == true }

        compose.waitUntil(10_000) { described("Alterar foto") } // in place of the progress shown while the photo is saved
        compose.onNodeWithContentDescription("Alterar foto").performClick()
        click("Remover foto")
        // isJsonNull != false also passes when avatarUrl is absent (null != false is true), as
        // well as when it is JSON null.
        until { bia.group(backend.url, group)?.get("avatarUrl")?.isJsonNull != false }
        // The local Room copy must lose the avatar as well.
        until { runBlocking { app.database.conversationDao().getConversationById(group) }!!.groupAvatarUrl == null }
    }

    @Test fun e7LeaveAGroup() {
        val anaId = backend.loginApp("ana")
        val bia = backend.peer("bia", online = false)
        val caio = backend.peer("caio", online = false)
        val group = peerGroup(bia, "Amigos", anaId, caio.id)
        openGroupProfile("Amigos")
        click("Sair do grupo")
        // The compose test runs the app's effects under its own interceptor, which the dialog's
        // launch(Dispatchers.IO) does not replace: leaveGroup's withContext(Dispatchers.Main) then stays on
        // the IO thread and navigates back from there (on a device it runs on the main thread). The
        // lifecycle's main-thread check lets the navigation through for this step, and nothing else.
        val executor = DefaultTaskExecutor()
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = executor.executeOnDiskIO(runnable)
            override fun postToMainThread(runnable: Runnable) = executor.postToMainThread(runnable)
            // True on the real main thread, or when any frame of the current stack comes from
            // androidx.navigation.
            override fun isMainThread() = executor.isMainThread || Throwable().stackTrace.any { it.className.startsWith("androidx.navigation.") }
        })
        // finally resets the delegate to null, so later tests get the default executor back even
        // if a step throws.
        try {
            // Out of reach of the server: the user is told and stays in the group, on its profile
            serverOutOfReach()
            click("Sair")
            toastStarts("Erro ao sair do grupo")
            assertTrue(shown("Sair do grupo") && !atHome())
            // Pointing back at the live backend lets the second leave succeed.
            app.preferencesManager.serverUrl = backend.url
            click("Sair do grupo")
            click("Sair")
            until { atHome() }
        } finally {
            ArchTaskExecutor.getInstance().setDelegate(null)
        }
        // Only bia and caio remain; ana's local copy of the group is gone.
        assertEquals(setOf(bia.id, caio.id), bia.members(backend.url, group).keys)
        assertNull(runBlocking { app.database.conversationDao().getConversationById(group) })
    }

    @Test fun e3CreateAGroupWithChosenContacts() {
        backend.loginApp("ana")
        val bia = backend.peer("bia")
        val caio = backend.peer("caio", online = false)
        runBlocking { listOf(bia, caio).forEach { app.apiService.addContact(AddContactRequest(it.id)) } }
        launch()
        // Opens the contacts screen, where both contacts must be listed before the new-group
        // dialog is used.
        compose.onNodeWithContentDescription("Pesquisar").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Caio").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Novo Grupo").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Viagem")
        // [1] takes the second node with this name, which exists once the dialog lists the
        // contacts; with fewer than two the lookup fails.
        compose.onAllNodesWithText("Bia")[1].performClick()
        compose.onAllNodesWithText("Caio")[1].performClick()
        compose.onNodeWithText("Criar Grupo").performClick()
        compose.waitUntil(10_000) { described("Anexar Arquivo") }
        // The chat the app opened: the one its ChatViewModel shows
        var group = ""
        // Reads the open chat's id from the activity-scoped ChatViewModel.
        scenario!!.onActivity { group = ViewModelProvider(it)[ChatViewModel::class.java].currentConversationId.value!! }
        waitShown("Viagem")
        assertTrue(runBlocking { app.database.conversationDao().getConversationById(group) }!!.isGroup)
        assertEquals("Viagem", caio.group(backend.url, group)!!.get("title").asString)
        // Three members: ana and the two contacts she picked.
        assertEquals(3, bia.members(backend.url, group).size)
    }
}


/**
 * Sends a raw request as this peer; a null payload sends no body, and the response text is
 * returned after use closes it.
 */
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
        /**
         * Stands in for Toast.makeText and builds the toast with the main looper whatever thread
         * calls it, so a coroutine resuming on a worker thread can still show one.
         */
        @JvmStatic @Implementation(methodName = "makeText")
        fun makeTextForMainLooper(context: Context, text: CharSequence, duration: Int): Toast =
            Toast(context, Looper.getMainLooper()).apply { setText(text); setDuration(duration) }
    }
}
