/*
 * Covers logout, foreground tracking, the home list, opening a chat, sending, typing, receipts and
 * the outbox against a TestBackend under Robolectric. Some tests launch MainActivity and assert on
 * Compose text and content descriptions. Others connect the app's shared ConnectionManager first
 * and then build a ChatViewModel directly. Results are read back from the server through
 * serverState, from the peer through next, and from Room through db. The backend rule wraps the
 * compose rule, so the server is up for the whole life of each activity.
 */
package com.valvavo.app

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.ui.chat.ChatViewModel
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 4 jobs A6, A8, B1–B7 and H1, each through MainActivity's screens or the ChatViewModel they reach. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    /**
     * The server and its peers for one test, started and stopped by the rule chain.
     */
    private val backend = TestBackend()
    private val compose = createEmptyComposeRule()

    /**
     * The backend is outermost, so it starts before the compose rule and stops after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Read on each use, so it always takes the current run's application instance.
     */
    private val app get() = ValvaVoApp.instance
    /**
     * Runs a suspending DAO query on the test thread through runBlocking.
     */
    private fun <T> db(query: suspend AppDatabase.() -> T): T = runBlocking { app.database.query() }
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls the Compose tree for up to ten seconds.
     */
    private fun waitShown(text: String) = compose.waitUntil(10_000) { shown(text) }
    /**
     * Polls the app's isConnected flow until it equals the requested value.
     */
    private fun waitConnected(connected: Boolean = true) = TestBackend.waitFor { app.connectionManager.isConnected.value == connected }
    /**
     * Asks the server whether it counts this user as connected.
     */
    private fun online(userId: String) = backend.serverState { isOnline(userId) }

    /** Logs the app in as ana and has caio write to her; returns caio and the conversation. */
    private fun caioWrites(text: String): Pair<Peer, String> {
        val anaId = backend.loginApp("ana")
        val caio = backend.peer("caio")
        val conv = caio.directConversation(anaId)
        caio.send(conv, text)
        // Waiting for the ack means the message is stored on the server before the test goes on.
        caio.next("chat:ack")
        return caio to conv
    }

    /** A ChatViewModel on the open conversation, with the app's socket up. */
    private fun chatWith(conv: String, peer: Peer): ChatViewModel {
        // The connection is awaited before the view model selects the conversation, so later sends
        // go out over a live socket.
        app.connectionManager.connect()
        waitConnected()
        return ChatViewModel().also { it.selectConversation(conv, peer.id) }
    }

    @Test fun a6LogoutRemovesPushTokenClosesSocketAndClearsData() {
        caioWrites("Oi Ana")
        // Set in the app and registered on the server, so logout has a token to remove.
        app.preferencesManager.fcmToken = "fcm-ana"
        backend.serverState { byUsername("ana")!!.fcmTokens["fcm-ana"] = emptyMap() }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitShown("Oi Ana")
            app.connectionManager.connect()
            waitConnected()
            compose.onNodeWithContentDescription("Configurações").performClick()
            // Settings is a scrolling list, so the logout entry is scrolled into view first.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Sair da conta"))
            compose.onNodeWithText("Sair da conta").performClick()
            compose.onNodeWithText("Sair").performClick()
            waitShown("Entrar com Usuário e Senha")
            val anaId = backend.serverState { byUsername("ana")!!.id }
            // All three must hold at once: the token is gone on the server, ana is offline, and no
            // conversations remain locally.
            TestBackend.waitFor {
                backend.serverState { byUsername("ana")!!.fcmTokens.isEmpty() } && !online(anaId) &&
                    db { conversationDao().getAllConversationsSync().isEmpty() }
            }
            assertTrue(!app.preferencesManager.isLoggedIn)
        }
    }

    @Test fun a8SocketFollowsTheAppInAndOutOfTheForeground() {
        val anaId = backend.loginApp("ana")
        // What lifecycle's startup provider does when a device starts the process (Robolectric runs no providers)
        androidx.lifecycle.ProcessLifecycleOwner::class.java.getMethod("attach\$lifecycle_process_release", android.content.Context::class.java)
            .invoke(androidx.lifecycle.ProcessLifecycleOwner.get(), app)
        // The process owner is attached before launch, so it sees the activity start.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitConnected()
            TestBackend.waitFor { online(anaId) }
            // CREATED stops the only activity, which is what takes the process to the background.
            scenario.moveToState(Lifecycle.State.CREATED)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the process stop comes 700 ms later
            waitConnected(false)
            TestBackend.waitFor { !online(anaId) }
            // Resuming brings the socket back and makes ana online again.
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitConnected()
            TestBackend.waitFor { online(anaId) }
        }
    }

    @Test fun b1HomeListsServerConversationsWithPreviewUnreadAndTyping() {
        val (caio, conv) = caioWrites("Bom dia, Ana")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitShown("Bom dia, Ana")
            assertTrue(shown("Caio"))
            compose.waitUntil(10_000) { compose.onAllNodesWithText("1").fetchSemanticsNodes().isNotEmpty() } // the unread badge
            // A typing event from caio shows in the conversation's row on the home list.
            caio.emit("chat:typing", mapOf("conversationId" to conv, "isTyping" to true))
            waitShown("digitando...")
        }
    }

    @Test fun b1SyncTakesTheLastMessagesTimeWithItsPreview() {
        val anaId = backend.loginApp("ana")
        waitConnected()
        app.connectionManager.disconnect() // only the sync writes the list
        val caio = backend.peer("caio")
        val conv = caio.directConversation(anaId)
        caio.send(conv, "Velha")
        caio.next("chat:ack")
        val vm = ChatViewModel() // syncs on creation
        // Polls the stored conversation, which is null until the sync writes it.
        TestBackend.waitFor { db { conversationDao().getConversationById(conv) }?.lastMessageContent == "Velha" }
        caio.send(conv, "Nova")
        caio.next("chat:ack")
        // An explicit second sync. The socket is still down, so only this call can bring in
        // "Nova".
        vm.syncConversations()
        TestBackend.waitFor { db { conversationDao().getConversationById(conv)!!.lastMessageContent } == "Nova" }
        val sentAt = backend.serverState { messages.values.single { it.content == "Nova" }.createdAt.toEpochMilli() }
        // The stored time must equal, to the millisecond, the server's creation time of the last
        // message.
        assertEquals(sentAt, db { conversationDao().getConversationById(conv)!!.lastMessageAt })
    }

    @Test fun b2OpeningAChatLoadsHistoryMarksReadAndShowsPresence() {
        val (caio, conv) = caioWrites("Tudo certo?")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitShown("Tudo certo?")
            compose.onAllNodesWithText("Caio")[0].performClick()
            waitShown("Online")
            waitShown("Tudo certo?") // the chat's history
            // Opening the chat sends chat:conversation_read, which reaches the peer.
            assertEquals(conv, caio.next("chat:conversation_read").get("conversationId").asString)
            TestBackend.waitFor { db { conversationDao().getConversationById(conv)!!.unreadCount } == 0 }
        }
    }

    @Test fun b3SendsTextAndReplies() {
        val (caio, conv) = caioWrites("Pergunta")
        val vm = chatWith(conv, caio)
        TestBackend.waitFor { db { messageDao().getMessagesForConversation(conv) }.isNotEmpty() }
        // single fails if more than one row was stored.
        val asked = db { messageDao().getMessagesForConversation(conv) }.single()
        vm.sendMessage(conv, "Olá, Caio")
        assertEquals("Olá, Caio", caio.next("chat:message").getAsJsonObject("message").get("content").asString)
        // replyToId is passed through, and the server's event echoes it as reply_to_id.
        vm.sendMessage(conv, "Resposta", replyToId = asked.id)
        val reply = caio.next("chat:message").getAsJsonObject("message")
        assertEquals(asked.id, reply.get("reply_to_id").asString)
        // Polls until both outgoing rows are marked sent with status "sent".
        TestBackend.waitFor { db { messageDao().getMessagesForConversation(conv) }.count { it.isSent && it.status == "sent" } == 2 }
    }

    @Test fun b6TypingGoesBothWays() {
        // No message first: one arriving after the typing event would clear it
        val caio = backend.peer("caio")
        val conv = caio.directConversation(backend.loginApp("ana"))
        val vm = chatWith(conv, caio)
        // Sends the typing state for the conversation set by selectConversation.
        vm.sendTyping(true)
        val typing = caio.next("chat:typing")
        assertEquals(conv, typing.get("conversationId").asString)
        assertTrue(typing.get("isTyping").asBoolean)
        caio.emit("chat:typing", mapOf("conversationId" to conv, "isTyping" to true))
        // The view model sets isContactTyping when caio's event arrives.
        TestBackend.waitFor { vm.isContactTyping.value }
    }

    @Test fun emptyMessageIsNotSent() {
        val (caio, conv) = caioWrites("Oi")
        val vm = chatWith(conv, caio)
        // Whitespace-only text is not sent, so the next chat:message the peer reads is "depois".
        vm.sendMessage(conv, "   ")
        vm.sendMessage(conv, "depois")
        assertEquals("depois", caio.next("chat:message").getAsJsonObject("message").get("content").asString)
        // Only one outgoing row exists, so the blank text was not stored either.
        assertEquals(1, db { messageDao().getMessagesForConversation(conv) }.count { it.isSent })
    }

    @Test fun b4IncomingMessageIsStoredListedAndShownInTheOpenChat() {
        val (caio, conv) = caioWrites("Primeira")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitShown("Primeira")
            compose.onAllNodesWithText("Caio")[0].performClick()
            waitShown("Online")
            caio.send(conv, "Chegou agora")
            waitShown("Chegou agora")
            TestBackend.waitFor { db { conversationDao().getConversationById(conv)!!.lastMessageContent } == "Chegou agora" }
            // Stored as received, with isSent false, besides being shown and listed.
            assertTrue(db { messageDao().getMessagesForConversation(conv) }.any { it.content == "Chegou agora" && !it.isSent })
        }
    }

    @Test fun b5TicksFollowDeliveryAndReadReceipts() {
        val (caio, conv) = caioWrites("Oi")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitShown("Oi")
            compose.onAllNodesWithText("Caio")[0].performClick()
            waitShown("Online")
            waitConnected()
            ChatViewModel().sendMessage(conv, "Viu?", targetUserId = caio.id)
            val id = caio.next("chat:message").getAsJsonObject("message").get("id").asString
            // One tick per status, found by content description: Enviada first, Entregue after the
            // delivered receipt, Lida after the read receipt.
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Enviada").fetchSemanticsNodes().isNotEmpty() }
            caio.emit("chat:receipt", mapOf("messageId" to id, "status" to "delivered"))
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Entregue").fetchSemanticsNodes().isNotEmpty() }
            caio.emit("chat:receipt", mapOf("messageId" to id, "status" to "read"))
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Lida").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun b7OutboxKeepsUnsentMessagesAndResendsThemWhenTheLinkIsBack() {
        val (caio, conv) = caioWrites("Oi")
        // Binds a free port and closes it, leaving an address where nothing listens.
        val deadUrl = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }
        app.preferencesManager.serverUrl = deadUrl // server unreachable: no socket, REST fails
        // Created after the URL change, so its requests go to the dead address.
        val vm = ChatViewModel()
        vm.selectConversation(conv, caio.id)
        vm.sendMessage(conv, "Guardada")
        // Polls until the message is waiting in the outbox.
        TestBackend.waitFor { db { messageDao().getPendingOutboxMessages() }.any { it.content == "Guardada" } }
        Thread.sleep(500) // the REST fallback has failed by now; the message stays in the outbox
        assertEquals(listOf("Guardada"), db { messageDao().getPendingOutboxMessages() }.map { it.content })
        // Restores the real server URL, so the connect below can reach it.
        app.preferencesManager.serverUrl = backend.url
        app.connectionManager.connect()
        // The message kept in the outbox reaches the peer once the link is back.
        assertEquals("Guardada", caio.next("chat:message").getAsJsonObject("message").get("content").asString)
        // The outbox is empty after the resend.
        TestBackend.waitFor { db { messageDao().getPendingOutboxMessages() }.isEmpty() }
    }

}
