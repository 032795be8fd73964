/*
 * Drives the chat screen of MainActivity under Robolectric against a TestBackend, with a scripted
 * peer on the other end of a direct conversation. Each test logs the app in and lets the peer
 * write. It then either opens the chat through Compose or builds a ChatViewModel directly, and
 * acts through it. Results are checked on three sides: the events the peer reads from the server,
 * the rows in the Room database, and the text or content descriptions Compose shows. The helpers
 * at the top are shared by every test. They poll rather than sleep, and their lookups take the
 * last matching node so that dialogs and sheets win over the chat behind them.
 */
package com.valvavo.app

import android.app.NotificationManager
import android.content.ClipboardManager
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.local.model.ReactionUtils
import com.valvavo.app.ui.chat.ChatViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket

/** Issue 6 jobs D1–D9: the chat's message actions and its ⋮ menu, with caio on the other side. */
@RunWith(RobolectricTestRunner::class)
class ChatActionsJobsTest {
    /**
     * The server and its peers for one test; the rule chain starts it and stops it, and tests
     * reach server state and peers through it.
     */
    private val backend = TestBackend()
    private val compose = createEmptyComposeRule()

    /**
     * Order matters here. The backend is the outer rule, so it starts before the compose rule and
     * stops after it, and no activity ever runs without a server.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * A getter rather than a stored value, so each read takes the application instance of the
     * current Robolectric run.
     */
    private val app get() = ValvaVoApp.instance
    /**
     * Runs a suspending DAO query on the test thread through runBlocking, so an assertion sees the
     * database as it is at that moment.
     */
    private fun <T> db(query: suspend AppDatabase.() -> T): T = runBlocking { app.database.query() }
    /**
     * Matches substrings over the semantics tree, so a text also counts when it sits inside a
     * longer string such as a list preview.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    // The main looper runs meanwhile, and state written from worker threads is applied at once
    private fun waitShown(text: String) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); Snapshot.sendApplyNotifications(); shown(text) }
    /**
     * The same polling as waitShown, but it ends once no node holds the text; it fails after ten
     * seconds.
     */
    private fun waitGone(text: String) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); Snapshot.sendApplyNotifications(); !shown(text) }
    /**
     * Clicks the last matching node in tree order, so a text that also appears in the chat behind
     * a dialog resolves to the later node. With no match the index is -1 and the lookup fails.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text, substring = true).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    /** An item of the long-press sheet, which opens half expanded: tapped as accessibility does, wherever it lies. */
    private fun menu(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Needs exactly one node with this exact text. A long click on a bubble opens that message's
     * action sheet.
     */
    private fun longPress(text: String) = compose.onNodeWithText(text).performTouchInput { longClick() }
    /**
     * All stored messages of the conversation, in the order the DAO returns them.
     */
    private fun messages(conv: String) = db { messageDao().getMessagesForConversation(conv) }

    /** The ⋮ button: the rightmost button of the top bar (its tooltip is a long-click, it has no label). */
    private fun openMenu() {
        // Message bubbles are long-clickable too, so this filter alone does not isolate the
        // button; the pick below relies on position.
        val longClickable = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))
        val nodes = longClickable.fetchSemanticsNodes()
        // Takes the node whose bounds reach furthest right in root coordinates; maxBy throws if
        // nothing matched.
        longClickable[nodes.indices.maxBy { nodes[it].boundsInRoot.right }].performClick()
    }

    /** ana (the app) in her open chat with caio, who wrote [first]. */
    private fun chatWithCaio(first: String, test: (caio: Peer, conv: String) -> Unit) {
        // Logs the app in as ana and returns her user id, which caio needs to open the direct
        // conversation from his side.
        val anaId = backend.loginApp("ana")
        val caio = backend.peer("caio")
        val conv = caio.directConversation(anaId)
        caio.send(conv, first)
        // Waiting for the ack means the server has stored the message before the activity
        // launches, so the home list can show it.
        caio.next("chat:ack")
        // use closes the scenario after the test body, also when an assertion inside it throws.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitShown(first)
            // The first node with the contact's name opens the chat. "Online" in the top bar then
            // shows that the chat screen is up and presence has arrived.
            compose.onAllNodesWithText("Caio")[0].performClick()
            waitShown("Online")
            test(caio, conv)
        }
    }

    private fun anaSends(conv: String, caio: Peer, text: String): String {
        // A fresh view model sends through the app's shared connection. The peer then reads the
        // server's chat:message event, and the method returns the id the server assigned.
        ChatViewModel().sendMessage(conv, text, targetUserId = caio.id)
        return caio.next("chat:message").getAsJsonObject("message").get("id").asString
    }

    /**
     * The reactions field arrives as a JSON string holding an array. It is parsed again and
     * reduced to (userId, emoji) pairs in array order.
     */
    private fun reactionsOf(event: com.google.gson.JsonObject) =
        Gson().fromJson(event.get("reactions").asString, JsonArray::class.java).map { it.asJsonObject.get("userId").asString to it.asJsonObject.get("emoji").asString }

    /**
     * A double tap sends ❤️. The long-press picker then replaces it with 😂 as ana's only reaction.
     * Caio's 👍 is stored beside it, so two emojis remain, one per user.
     */
    @Test fun d1ReactByDoubleTapAndPickerAndSeeTheContactsReaction() = chatWithCaio("Olha isso") { caio, conv ->
        val id = messages(conv).single().id
        compose.onNodeWithText("Olha isso").performTouchInput { doubleClick() }
        assertEquals("❤️", caio.next("chat:reaction").get("emoji").asString)
        waitShown("❤️")
        longPress("Olha isso")
        click("😂")
        assertEquals(listOf(app.preferencesManager.currentUserId to "😂"), reactionsOf(caio.next("chat:reaction")))
        // emit sends a raw socket event as caio, here a reaction to the message ana received.
        caio.emit("chat:reaction", mapOf("messageId" to id, "conversationId" to conv, "emoji" to "👍"))
        waitShown("👍")
        assertEquals(setOf("😂", "👍"), ReactionUtils.parseReactions(messages(conv).single().reactions).map { it.emoji }.toSet())
    }

    /**
     * Runs without UI: the socket is connected by hand and a view model selects the conversation.
     */
    @Test fun aSecondReactionReplacesTheFirstAndTheSameOneTakesItBack() {
        val anaId = backend.loginApp("ana")
        val caio = backend.peer("caio")
        val conv = caio.directConversation(anaId)
        caio.send(conv, "Oi")
        app.connectionManager.connect()
        // Polls until the message has arrived over the socket and been stored; the id is then read
        // from the only row.
        TestBackend.waitFor { messages(conv).isNotEmpty() }
        val id = messages(conv).single().id
        val vm = ChatViewModel().also { it.selectConversation(conv, caio.id) }
        vm.toggleReaction(id, "❤️")
        // Consumes the first reaction event so that the next read returns the second one.
        caio.next("chat:reaction")
        vm.toggleReaction(id, "👍")
        // One entry per user: 👍 replaced ❤️ instead of being added beside it.
        assertEquals(listOf(anaId to "👍"), reactionsOf(caio.next("chat:reaction")))
        TestBackend.waitFor { ReactionUtils.parseReactions(messages(conv).single().reactions).map { it.emoji } == listOf("👍") }
        // Opening the conversation again syncs it from the server (seen by its time coming back), and the reaction stays
        db { messageDao().updateCreatedAt(id, 0) }
        vm.selectConversation(conv, caio.id)
        // A createdAt of 0 acts as a marker. It becomes non-zero only when the sync rewrites the
        // row, which proves the reaction survived a fresh copy from the server.
        TestBackend.waitFor { messages(conv).single().createdAt != 0L }
        assertEquals(listOf("👍"), ReactionUtils.parseReactions(messages(conv).single().reactions).map { it.emoji })
        // Toggling the emoji already set removes it, so the next event carries an empty array.
        vm.toggleReaction(id, "👍")
        assertEquals(emptyList<Pair<String, String>>(), reactionsOf(caio.next("chat:reaction")))
        TestBackend.waitFor { ReactionUtils.parseReactions(messages(conv).single().reactions).isEmpty() }
    }

    /**
     * Covers three paths: ana deletes her own message for everyone, deletes caio's message for
     * herself only, and receives caio's delete of his own first message.
     */
    @Test fun d2DeleteForMeAndForEveryoneAndTheContactsDeletesApplied() = chatWithCaio("Vou apagar") { caio, conv ->
        caio.send(conv, "Só some aqui")
        waitShown("Só some aqui")
        val mine = anaSends(conv, caio, "Minha frase")
        waitShown("Minha frase")

        longPress("Minha frase")
        menu("Apagar")
        click("Apagar para todos")
        // The peer receives chat:deleted with the same id that anaSends returned.
        assertEquals(mine, caio.next("chat:deleted").get("messageId").asString)
        waitGone("Minha frase")

        longPress("Só some aqui")
        menu("Apagar")
        click("Apagar para mim")
        waitGone("Só some aqui")
        // Deleting for oneself removes the row from the local database, not only from the screen.
        assertFalse(messages(conv).any { it.content == "Só some aqui" })

        // Caio deletes his first message. The chat swaps it for a placeholder instead of dropping
        // it.
        caio.emit("chat:delete", mapOf("messageId" to messages(conv).first { it.content == "Vou apagar" }.id))
        waitGone("Vou apagar")
        // Exactly two placeholders are expected: ana's message deleted for everyone and caio's
        // deleted one. The message deleted only for ana leaves none.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Mensagem apagada", substring = true).fetchSemanticsNodes().size == 2 }

        // Out of reach of the server, a delete for everyone that does not reach it is reported
        val kept = anaSends(conv, caio, "Fica no servidor")
        // Binds a free port and closes it at once, so the URL points at a port with no listener
        // and every REST call fails to connect.
        app.preferencesManager.serverUrl = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }
        // With the socket down as well, the delete can only try REST, and that fails.
        app.connectionManager.disconnect()
        val vm = ChatViewModel()
        // The true argument asks for deletion for everyone; the error text is read from
        // chatErrorMessage.
        vm.deleteMessage(kept, conv, true, caio.id)
        TestBackend.waitFor { vm.chatErrorMessage.value == "Não foi possível apagar a mensagem no servidor." }
        // The server still holds the message undeleted, so the reported failure matches the
        // server's state.
        assertFalse(backend.serverState { messages.getValue(kept).isDeleted })
    }

    /**
     * The sheet for a received message offers deleting for oneself only.
     */
    @Test fun deleteForEveryoneIsOfferedOnlyOnOnesOwnMessages() = chatWithCaio("Mensagem do Caio") { _, _ ->
        longPress("Mensagem do Caio")
        menu("Apagar")
        waitShown("Apagar para mim")
        assertFalse(shown("Apagar para todos"))
    }

    /**
     * Pinning shows a bar and stores the id on the conversation. After 25 more messages the pinned
     * bubble leaves the list and only the bar remains. Tapping the bar scrolls back to it, and
     * unpinning clears both the bar and the stored flags.
     */
    @Test fun d3PinJumpToThePinnedMessageAndUnpinClearsTheBar() = chatWithCaio("Endereço: Rua A, 10") { caio, conv ->
        longPress("Endereço: Rua A, 10")
        menu("Fixar")
        waitShown("Mensagem Fixada")
        assertEquals(messages(conv).single().id, db { conversationDao().getConversationById(conv)!!.pinnedMessageId })
        repeat(25) { caio.send(conv, "Conversa $it") }
        // 26 rows in all: the pinned message plus the 25 new ones.
        TestBackend.waitFor { messages(conv).size == 26 }
        // Scrolls the first scrollable node, the message list, to the newest message, which takes
        // the pinned bubble out of the tree.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Conversa 24"))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Endereço: Rua A, 10").fetchSemanticsNodes().size == 1 } // only in the bar

        click("Endereço: Rua A, 10")
        // Two nodes again: the bar, and the bubble it scrolled back to.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Endereço: Rua A, 10").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithContentDescription("Desafixar").performClick()
        waitGone("Mensagem Fixada")
        assertNull(db { conversationDao().getConversationById(conv)!!.pinnedMessageId })
        assertFalse(messages(conv).any { it.isPinned })
    }

    @Test fun d4MessageMenuForwardsCopiesSavesInformsStarsPostsAndMakesStickers() {
        // A second peer who writes first, so that the forward dialog has another conversation to
        // pick.
        val bia = backend.peer("bia")
        chatWithCaio("Texto útil") { caio, conv ->
            val anaId = app.preferencesManager.currentUserId!!
            bia.send(bia.directConversation(anaId), "Oi Ana")
            // Polls until two conversations are stored, caio's and bia's.
            TestBackend.waitFor { db { conversationDao().getAllConversationsSync() }.size == 2 }
            // A raw chat:send lets the test set fields that send does not. It carries an inline
            // data URL image, "Praia" in iv, which the bubble then shows as text for the lookups
            // below, and a client message id.
            caio.emit("chat:send", mapOf("conversationId" to conv, "content" to "data:image/png;base64,$PNG", "messageType" to "image",
                "iv" to "Praia", "clientMessageId" to "foto-1"))
            TestBackend.waitFor { messages(conv).any { it.messageType == "image" } }

            longPress("Texto útil"); menu("Copiar")
            // Copy writes the message text as the first item of the system clipboard.
            assertEquals("Texto útil", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
            longPress("Texto útil"); menu("Favoritar")
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Favoritada").fetchSemanticsNodes().isNotEmpty() }
            longPress("Texto útil"); menu("Dados")
            waitShown("Recebida em"); click("OK")
            longPress("Texto útil"); menu("Encaminhar"); click("Bia")
            // Forwarding reaches bia as a new chat:message with the same content.
            assertEquals("Texto útil", bia.next("chat:message").getAsJsonObject("message").get("content").asString)

            // A lambda, because the photo is long-pressed again before each of its three actions.
            val photo = { compose.onAllNodesWithText("Praia", substring = true)[0].performTouchInput { longClick() } }
            photo(); menu("Salvar no Dispositivo")
            // A photo goes to the gallery through MediaStore
            TestBackend.waitFor { shadowOf(app.contentResolver).insertStatements.any { it.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE) == "image/jpeg" } }
            // A document no longer on the phone cannot be saved, and the user is told
            caio.emit("chat:send", mapOf("conversationId" to conv, "content" to "data:application/pdf;base64,JVBERi0xLjQ=",
                "messageType" to "file", "iv" to "contrato.pdf|2048|", "clientMessageId" to "doc-1"))
            TestBackend.waitFor { messages(conv).any { it.messageType == "file" } }
            // The stored message content is a file path. Deleting that file leaves the save action
            // nothing to copy.
            File(messages(conv).single { it.messageType == "file" }.content).delete()
            compose.onAllNodesWithText("contrato.pdf", substring = true)[0].performTouchInput { longClick() }
            menu("Salvar no Dispositivo")
            // The failure is reported through a toast whose text starts this way.
            TestBackend.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Erro ao salvar mídia") == true }
            photo(); menu("Postar no Flash")
            // Posting to Flash creates a status of type image for ana on the server.
            TestBackend.waitFor { backend.serverState { statuses.values.any { it.userId == anaId && it.contentType == "image" } } }
            photo(); menu("Criar Figurinha")
            // Making a sticker sends a new message of type sticker to the conversation, which caio
            // receives.
            assertEquals("sticker", caio.next("chat:message").getAsJsonObject("message").get("message_type").asString)
        }
    }

    /**
     * Clearing on ana's side sends chat:cleared to caio. Caio's own chat:clear then empties the
     * conversation again for ana, on screen and in the database.
     */
    @Test fun d5ClearTheConversationAndTheContactsClearApplied() = chatWithCaio("Histórico antigo") { caio, conv ->
        openMenu()
        click("Limpar conversa")
        // The first click opens the confirmation; this one confirms it.
        click("Limpar")
        assertEquals(conv, caio.next("chat:cleared").get("conversationId").asString)
        waitGone("Histórico antigo")
        caio.send(conv, "Recomeço")
        waitShown("Recomeço")
        caio.emit("chat:clear", mapOf("conversationId" to conv))
        waitGone("Recomeço")
        TestBackend.waitFor { messages(conv).isEmpty() }
    }

    @Test fun d6MuteForAWeekRaisesNoNotificationAndUnmute() = chatWithCaio("Oi") { caio, conv ->
        val notifications = app.getSystemService(NotificationManager::class.java)
        // The notification is looked up by the conversation id's hashCode.
        assertTrue(shadowOf(notifications).getNotification(conv.hashCode()) != null) // "Oi" came before the chat opened
        // Cleared so that the later check sees only notifications raised after muting.
        notifications.cancelAll()
        openMenu()
        click("Silenciar conversa")
        click("1 semana")
        click("OK")
        // One week in milliseconds: 7 × 24 × 3,600,000 = 604,800,000.
        val week = 7 * 24 * 3600_000L
        TestBackend.waitFor { db { conversationDao().getConversationById(conv)!!.isMuted } }
        // The stored mute end minus now must lie within a minute below one week. This allows for
        // the time that passed since the click.
        assertTrue(app.preferencesManager.getConversationMutedUntil(conv) - System.currentTimeMillis() in week - 60_000..week)

        compose.onNodeWithContentDescription("Voltar").performClick()
        waitGone("Online")
        // With no active conversation, a missing notification can only come from the mute, not
        // from the chat being open.
        assertNull(app.connectionManager.activeConversationId.value)
        caio.send(conv, "Silêncio")
        // The message row, not the conversation's preview: the home list's sync may write an older preview over it
        TestBackend.waitFor { messages(conv).any { it.content == "Silêncio" } }
        // Gives the notification path time to run after the row is stored, then checks that
        // nothing was posted.
        Thread.sleep(300)
        assertNull(shadowOf(notifications).getNotification(conv.hashCode()))

        compose.onAllNodesWithText("Caio")[0].performClick()
        waitShown("Online")
        openMenu()
        // Unmuting clears the preference at once; the database flag follows and is polled for.
        click("Desativar silenciar")
        assertFalse(app.preferencesManager.isConversationMuted(conv))
        TestBackend.waitFor { !db { conversationDao().getConversationById(conv)!!.isMuted } }
    }

    @Test fun d7ALockedConversationOpensOnlyThroughTheBiometricPrompt() = chatWithCaio("Segredo") { _, conv ->
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        openMenu()
        click("Bloquear conversa")
        TestBackend.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Locking is stored only after a successful authentication.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        TestBackend.waitFor { app.preferencesManager.isConversationLocked(conv) }

        compose.onNodeWithContentDescription("Voltar").performClick()
        waitGone("Online")
        compose.onAllNodesWithText("Caio")[0].performClick()
        TestBackend.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Once idle, the chat must still be closed while the prompt waits.
        compose.waitForIdle()
        assertFalse(shown("Online"))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitShown("Online")
    }

    /**
     * The test server speaks plain http and caio has published no key, so the dialog shows both
     * lines.
     */
    @Test fun d8EncryptionInfoNamesTheLinkAndTheContactsKey() = chatWithCaio("Oi") { _, _ ->
        openMenu()
        click("Info de criptografia")
        waitShown("Conexão com o servidor sem TLS.")
        assertTrue(shown("Caio não publicou uma chave pública."))
    }

    @Test fun d9BlockFromTheChatRefusesTheContactsMessagesAndTheBannerUnblocks() = chatWithCaio("Oi") { caio, conv ->
        fun block() {
            openMenu()
            click("Perfil do contato")
            compose.onAllNodes(hasScrollToNodeAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performScrollToNode(hasText("Bloquear Caio"))
            click("Bloquear Caio")
            // An exact match, so "Bloquear Caio" is skipped; the last match is taken as the
            // dialog's confirm button.
            compose.onAllNodesWithText("Bloquear", substring = false).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        }
        block()
        waitShown("Você bloqueou este contato.")
        // The block is stored on the server in ana's user record.
        assertTrue(backend.serverState { users[app.preferencesManager.currentUserId]!!.blocked.contains(caio.id) })
        caio.send(conv, "Me desbloqueia")
        // The server refuses caio's next message with the code FORBIDDEN.
        assertEquals("FORBIDDEN", caio.next("chat:error").get("code").asString)

        // The first click is the banner's button; the second confirms.
        click("Desbloquear")
        click("Desbloquear")
        waitGone("Você bloqueou este contato.")
        caio.send(conv, "Voltei")
        waitShown("Voltei")

        // A block that the server refuses is reported and not applied
        backend.serverState { sessions.clear() }
        block()
        TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == "Erro ao alterar bloqueio" }
        // The local block flag stays unset when the server refuses.
        assertFalse(app.preferencesManager.isUserBlocked(caio.id))
    }

    private companion object {
        /** A 1×1 PNG. */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    }
}
