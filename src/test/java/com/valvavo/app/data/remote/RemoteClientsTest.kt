/*
 * Tests run under Robolectric against a local MockWebServer and check that ApiClient builds each
 * REST request from what PreferencesManager holds at call time. They also check that
 * WebSocketClient connects with the token, turns each kind of server frame into one
 * WebSocketEventsListener callback, and copes with a replaced socket and a close from the server.
 * Each test writes `prefs` before it builds or calls a client, because both clients read the
 * server URL, token and current user from it. Recorder turns every callback into one line of text,
 * so a whole run of events is checked with one ordered list comparison.
 */
package com.valvavo.app.data.remote

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.local.entity.MessageEntity
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** ApiClient's requests and WebSocketClient's socket, against a local MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class RemoteClientsTest {
    /**
     * JUnit builds a new instance of the class for each test, so every test gets its own freshly
     * started server, and stop() shuts it down.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * Both clients read their settings from this PreferencesManager on the Robolectric application
     * context, so the tests set its fields to steer them.
     */
    private val prefs = PreferencesManager(ApplicationProvider.getApplicationContext())

    /**
     * Runs after every test, whether or not it failed, so the port is released.
     */
    @After
    fun stop() = server.shutdown()

    @Test
    fun apiClientUsesTheSavedServerUnderItsPathAndSendsTheToken() = runBlocking {
        // server.url("/base") gives the server's address with a /base path, and the expected
        // request path shows the API routes must be appended under it rather than replacing it.
        prefs.serverUrl = server.url("/base").toString()
        prefs.accessToken = "tok123"
        val client = ApiClient(prefs)
        // One JSON array with one user; this queued answer is used by the searchUsers call below.
        server.enqueue(MockResponse().setBody("""[{"id":"u1","username":"ana"}]"""))
        // The !! makes a missing body fail the test at once.
        val users = client.apiService.searchUsers("an").body()!!
        assertEquals("ana", users.single().username)
        // takeRequest without a timeout blocks until the server has recorded the request, so the
        // checks below see the request that was just sent.
        val request = server.takeRequest()
        assertEquals("/base/api/users/search?q=an", request.path)
        assertEquals("Bearer tok123", request.getHeader("Authorization"))
        // Expects the version code as a header on every API request; the socket URL in the next
        // test carries the same 24.
        assertEquals("24", request.getHeader("X-App-Version-Code"))

        // Logged out: no Authorization header; a new server URL is picked up on the next call.
        val other = MockWebServer().apply { start() }
        // With the token cleared, the expectation is that no Authorization header is sent at all,
        // not an empty "Bearer ".
        prefs.accessToken = null
        // The client was built against the first server, so this only passes if ApiClient reads
        // the base URL again for each call.
        prefs.serverUrl = other.url("/").toString()
        other.enqueue(MockResponse().setBody("[]"))
        // The "[]" answer is not checked; only the headers of the request matter here.
        client.apiService.getContacts()
        assertNull(other.takeRequest().getHeader("Authorization"))
        // `other` is created inside this test, so stop() does not shut it down and the test does
        // so here.
        other.shutdown()
    }

    @Test
    fun webSocketConnectsWithTheTokenAndDispatchesEachEventType() {
        // currentUserId lets the client tell the user's own messages ("mine") from incoming ones,
        // and blocking "evil" is expected to drop that user's messages, typing and calls while
        // still reporting the user as offline.
        prefs.serverUrl = server.url("/").toString()
        prefs.accessToken = "tok123"
        prefs.currentUserId = "me"
        prefs.setUserBlocked("evil", true)
        // 29 frames: one or more of each event type, frames from the blocked user, an unknown type
        // and text that is not JSON. Only 25 log lines are expected, because those last cases must
        // produce no callback and must not break the stream. Fields left out of a frame show up as
        // defaults: chat:ack has no clientMessageId, so the log shows "null"; call:rejected has no
        // reason, so "Chamada recusada" is expected; version:incompatible has no code, so 0 is
        // expected.
        val frames = listOf(
            """{"type":"connection:ack","versionStatus":{"isUpdateAvailable":true,"latestVersion":"2.0","latestVersionCode":30,"downloadUrl":"u"}}""",
            """{"type":"chat:ack","messageId":"m1","status":"sent"}""",
            """{"type":"chat:message","message":{"id":"m2","conversation_id":"c1","sender_id":"bob","content":"oi","message_type":"text","created_at":"2024-01-01T00:00:00Z"}}""",
            """{"type":"chat:message","message":{"id":"m3","conversation_id":"c1","sender_id":"me","content":"eu","iv":"|view_once:true","message_type":"image"}}""",
            """{"type":"chat:message","message":{"id":"m4","conversation_id":"c1","sender_id":"evil","content":"spam"}}""",
            """{"type":"chat:receipt","messageId":"m1","status":"read","userId":"bob"}""",
            """{"type":"chat:error","code":"E1","message":"falhou","clientMessageId":"k1"}""",
            """{"type":"chat:conversation_read","conversationId":"c1","userId":"bob"}""",
            """{"type":"chat:deleted","messageId":"m2","conversationId":"c1"}""",
            """{"type":"chat:typing","conversationId":"c1","userId":"bob","username":"bob","isTyping":true}""",
            """{"type":"chat:typing","conversationId":"c1","userId":"evil","username":"evil","isTyping":true}""",
            """{"type":"chat:recording_audio","conversationId":"c1","userId":"bob","username":"bob","isRecording":true}""",
            """{"type":"chat:reaction","messageId":"m2","conversationId":"c1","userId":"bob","emoji":"👍","reactions":"[]"}""",
            """{"type":"chat:cleared","conversationId":"c1"}""",
            """{"type":"user:status","userId":"bob","status":"online","timestamp":"1700000000000"}""",
            """{"type":"user:status","userId":"evil","status":"online"}""",
            """{"type":"status:new"}""",
            """{"type":"status:view","statusId":"s1","fromUserId":"bob","fromUsername":"bob"}""",
            """{"type":"status:reaction","statusId":"s1","fromUserId":"bob","fromUsername":"bob","emoji":"❤"}""",
            """{"type":"call:incoming","callerId":"bob","callerUsername":"bob","callerDisplayName":"Bob","sdp":"offer"}""",
            """{"type":"call:incoming","callerId":"evil","sdp":"offer"}""",
            """{"type":"call:answered","calleeId":"bob","sdp":"answer","startedAt":5}""",
            """{"type":"call:ringing","fromUserId":"bob"}""",
            """{"type":"call:ice_candidate","fromUserId":"bob","candidate":{"sdpMid":"0"}}""",
            """{"type":"call:rejected","fromUserId":"bob"}""",
            """{"type":"call:ended","fromUserId":"bob"}""",
            """{"type":"version:incompatible","latestVersion":"3.0"}""",
            """{"type":"unknown:thing"}""",
            "not json"
        )
        // The server side sends every frame as soon as the socket opens. It also answers the
        // client's close with its own close, so the disconnect at the end completes the handshake.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = frames.forEach { webSocket.send(it) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }))
        val events = Recorder()
        val client = WebSocketClient(prefs, events)
        client.connect()

        // The upgrade request is expected at /ws under the saved URL, with the token, version code
        // and version name as query parameters.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/ws?token=tok123&versionCode=24&version=1.1.14", request.path)
        // The loop polls for up to 5 s until the 25 expected lines arrive. Each pass idles
        // Robolectric's main looper, so anything the client posted to the main thread runs and
        // reaches the Recorder.
        val deadline = System.currentTimeMillis() + 5000
        while (events.log.size < 25 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Checked before disconnecting: the unknown frame and the non-JSON text must not have
        // closed the connection.
        assertTrue(client.isConnected())
        client.disconnect()

        // An ordered comparison, so callbacks must fire in frame order. The message m2 line
        // expects created_at converted to epoch milliseconds as UTC. The m3 line expects m3 to
        // come out as view-once only from the "view_once:true" marker inside its iv. The first
        // version line comes from connection:ack, where isMandatory is false, and the last from
        // version:incompatible, where isMandatory is true.
        assertEquals(listOf(
            "connected",
            "version true false 2.0 30 Atualização disponível",
            "ack m1 null sent",
            "message m2 bob oi incoming 1704067200000",
            "message m3 me eu mine viewOnce",
            "receipt m1 read bob",
            "error E1 falhou k1",
            "read c1 bob",
            "deleted m2 c1",
            "typing c1 bob true",
            "recording c1 bob true",
            "reaction m2 c1 bob 👍 []",
            "cleared c1",
            "status bob true 1700000000000",
            "status evil false null",
            "statusUpdated",
            "statusView s1 bob",
            "statusReaction s1 bob ❤",
            "incoming bob Bob null offer",
            "answered bob answer 5",
            "ringing bob",
            "ice bob 0",
            "rejected bob Chamada recusada",
            "ended bob",
            "version true true 3.0 0 Versões diferentes não podem se comunicar por segurança. Atualize o aplicativo."
        ), events.log)
    }

    @Test
    fun webSocketIgnoresItsReplacedSocketAnswersServerClosesAndBacksOff() {
        prefs.serverUrl = server.url("/").toString()
        prefs.accessToken = "tok123"
        // Set by the second upgrade's listener on the server's thread once that socket opens, so
        // the test can close the live socket from the server side.
        var live: WebSocket? = null
        // The first socket answers the client's close late: its onClosed comes after the next socket opened
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            // Sleeping before answering the client's close holds back the first socket's onClosing
            // and onClosed on the client until after the reconnect below has opened.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { Thread.sleep(500); webSocket.close(1000, null) }
        }))
        // The second queued upgrade is what the reconnect right after disconnect() gets.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { live = webSocket }
        }))
        // Any later connection attempt gets a 503 and fails the handshake, so each reconnect shows
        // up as one recorded request and no socket.
        repeat(3) { server.enqueue(MockResponse().setResponseCode(503)) }
        val client = WebSocketClient(prefs, Recorder())
        // Polls every 20 ms for up to 3 s, then asserts the condition, so one that is never met
        // fails the test instead of hanging it.
        fun waitFor(done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 3000
            while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertTrue(done())
        }

        client.connect()
        waitFor { client.isConnected() }
        // disconnect and connect right away, so the old socket is still closing when the new one
        // opens.
        client.disconnect()
        client.connect()
        waitFor { client.isConnected() && live != null }
        // Consumes the two upgrade requests, so any later takeRequest sees only new connection
        // attempts.
        server.takeRequest(); server.takeRequest()
        // The old socket's late onClosed neither drops the live one nor reconnects
        assertNull(server.takeRequest(3, TimeUnit.SECONDS))
        assertTrue(client.isConnected())

        // The server closes: the client answers at once and reconnects 2 s later; that attempt fails
        live!!.close(1000, "manutenção")
        waitFor { !client.isConnected() }
        // The window is a little over the expected 2 s delay; the request is the first reconnect,
        // answered with 503.
        assertNotNull(server.takeRequest(4, TimeUnit.SECONDS))
        // The next attempt waits 4 s, not 2 s again
        assertNull(server.takeRequest(3, TimeUnit.SECONDS))
        client.disconnect()
    }

    /**
     * Logs each callback as one line holding only the fields the expectations check.
     * onDisconnected and the two-argument onCallAnswered log nothing, so the expected "answered"
     * line proves the client calls the overload with startedAt.
     */
    private class Recorder : WebSocketEventsListener {
        val log = mutableListOf<String>()
        override fun onConnected() { log += "connected" }
        override fun onDisconnected() {}
        /**
         * View-once messages log " viewOnce" in place of their creation time, so their time is not
         * checked.
         */
        override fun onMessageReceived(message: MessageEntity) {
            log += "message ${message.id} ${message.senderId} ${message.content} " +
                (if (message.isSent) "mine" else "incoming") +
                if (message.isViewOnce) " viewOnce" else " ${message.createdAt}"
        }
        override fun onMessageAck(messageId: String, clientMessageId: String?, status: String) { log += "ack $messageId $clientMessageId $status" }
        override fun onMessageReceipt(messageId: String, status: String, userId: String) { log += "receipt $messageId $status $userId" }
        override fun onTyping(conversationId: String, userId: String, username: String, isTyping: Boolean, displayName: String?) { log += "typing $conversationId $userId $isTyping" }
        override fun onUserStatus(userId: String, isOnline: Boolean, lastSeenTimestamp: Long?) { log += "status $userId $isOnline $lastSeenTimestamp" }
        override fun onStatusUpdated() { log += "statusUpdated" }
        override fun onStatusView(statusId: String, fromUserId: String, fromUsername: String, displayName: String?, avatarUrl: String?) { log += "statusView $statusId $fromUserId" }
        override fun onStatusReaction(statusId: String, fromUserId: String, fromUsername: String, emoji: String, displayName: String?, avatarUrl: String?) { log += "statusReaction $statusId $fromUserId $emoji" }
        override fun onConversationRead(conversationId: String, userId: String) { log += "read $conversationId $userId" }
        override fun onChatCleared(conversationId: String) { log += "cleared $conversationId" }
        override fun onMessageDeleted(messageId: String, conversationId: String) { log += "deleted $messageId $conversationId" }
        override fun onMessageReaction(messageId: String, conversationId: String, userId: String, emoji: String, reactions: String?) { log += "reaction $messageId $conversationId $userId $emoji $reactions" }
        override fun onIncomingCall(callerId: String, callerUsername: String, callerDisplayName: String, callerAvatarUrl: String?, sdp: String) { log += "incoming $callerId $callerDisplayName $callerAvatarUrl $sdp" }
        override fun onCallRinging(fromUserId: String) { log += "ringing $fromUserId" }
        override fun onCallAnswered(calleeId: String, sdp: String) {}
        override fun onCallAnswered(calleeId: String, sdp: String, startedAt: Long) { log += "answered $calleeId $sdp $startedAt" }
        override fun onCallRejected(fromUserId: String, reason: String) { log += "rejected $fromUserId $reason" }
        override fun onCallEnded(fromUserId: String) { log += "ended $fromUserId" }
        /**
         * get("sdpMid").asString throws if the candidate has no sdpMid; the frame under test
         * supplies "0".
         */
        override fun onIceCandidateReceived(fromUserId: String, candidate: JsonObject) { log += "ice $fromUserId ${candidate.get("sdpMid").asString}" }
        override fun onRecordingAudio(conversationId: String, userId: String, username: String, isRecording: Boolean, displayName: String?) { log += "recording $conversationId $userId $isRecording" }
        override fun onChatError(code: String, message: String, clientMessageId: String?) { log += "error $code $message $clientMessageId" }
        /**
         * downloadUrl is left out of the line, so its value is not checked.
         */
        override fun onVersionStatus(isUpdateAvailable: Boolean, isMandatory: Boolean, latestVersion: String, latestVersionCode: Int, downloadUrl: String, message: String) {
            log += "version $isUpdateAvailable $isMandatory $latestVersion $latestVersionCode $message"
        }
    }
}
