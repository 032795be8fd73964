package com.valvavo.app

import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * The stand-in server, started in process for one test (or the one at `-Dvalvavo.serverUrl`), with the
 * app's server URL and music search settings pointed at it, and the other users that talk to the app through it.
 */
class TestBackend : ExternalResource() {
    private val server = StubServer()
    lateinit var url: String
    private val peers = mutableListOf<Peer>()

    override fun before() {
        // Robolectric empties the main looper between tests, and with it the dispatch that Compose's
        // process-wide AndroidUiDispatcher had posted there, which it then waits for forever: snapshot
        // changes are no longer applied and Compose never gets idle. Run that dispatch.
        val uiDispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        (AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(uiDispatcher) as Runnable).run()
        url = System.getProperty("valvavo.serverUrl") ?: server.start()
        ValvaVoApp.instance.preferencesManager.serverUrl = url
        com.valvavo.app.data.remote.MusicCatalogService.searchBaseUrl = url + "music"
        // FileProvider keeps each authority's folders for the whole process; each test's app has its own
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // So does the view-model factory of AndroidViewModels, with the first test's application in it
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    override fun after() {
        // The database is a process-wide singleton, which outlives the test's application
        kotlin.concurrent.thread { ValvaVoApp.instance.database.clearAllTables() }.join()
        peers.forEach { it.close() }
        server.shutdown()
    }

    /** Registers another user on the server; [online] connects its socket. */
    fun peer(username: String, online: Boolean = true) = Peer(url, username).also {
        peers += it
        if (online) it.connect()
    }

    /** Reads the in-process stand-in's own state, for what its REST API does not show (pushed tokens, open sockets). */
    fun <T> serverState(read: stubserver.Backend.() -> T): T {
        val b = StubServer::class.java.getDeclaredField("backend").apply { isAccessible = true }.get(server) as stubserver.Backend
        return synchronized(b) { b.read() }
    }

    /** Registers [username] and logs the app in as that user through its own AuthViewModel. */
    fun loginApp(username: String): String {
        Peer(url, username)
        val auth = com.valvavo.app.ui.auth.AuthViewModel()
        auth.login(username, PASSWORD)
        waitFor { auth.uiState.value is com.valvavo.app.ui.auth.AuthUiState.LoginSuccess }
        return ValvaVoApp.instance.preferencesManager.currentUserId!!
    }

    companion object {
        const val PASSWORD = "senha123"

        /** Runs the main looper until [done] holds (the app's coroutines post to it). */
        fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!done()) {
                check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }
}

/** Another user of the stand-in server, speaking its REST API and socket as the app does. */
class Peer(private val url: String, val username: String) {
    private val http = OkHttpClient()
    private val gson = Gson()
    private var socket: WebSocket? = null
    val events = LinkedBlockingQueue<JsonObject>()
    val id: String
    val token: String
    val recoveryKey: String

    init {
        val body = post("api/auth/register", bearer = null, payload = mapOf("username" to username, "password" to TestBackend.PASSWORD, "displayName" to username.replaceFirstChar { it.uppercase() }))
        id = body.getAsJsonObject("user").get("id").asString
        token = body.getAsJsonObject("tokens").get("accessToken").asString
        recoveryKey = body.get("recoveryKey").asString
    }

    fun post(path: String, payload: Any, bearer: String? = token): JsonObject {
        val request = Request.Builder().url(url + path)
            .post(gson.toJson(payload).toRequestBody("application/json".toMediaType()))
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
            .build()
        http.newCall(request).execute().use {
            val text = it.body!!.string()
            check(it.isSuccessful) { "$path -> ${it.code} $text" }
            return gson.fromJson(text, JsonObject::class.java)
        }
    }

    fun directConversation(userId: String): String =
        post("api/messages/conversations/direct", mapOf("targetUserId" to userId)).get("conversationId").asString

    fun connect() {
        socket = http.newWebSocket(Request.Builder().url(url.replaceFirst("http", "ws") + "ws?token=$token").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    events.add(gson.fromJson(text, JsonObject::class.java))
                }
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    events.add(JsonObject().apply { addProperty("type", "open") })
                }
            })
        next("open")
    }

    fun emit(type: String, fields: Map<String, Any?>) {
        socket!!.send(gson.toJson(fields + ("type" to type)))
    }

    fun send(conversationId: String, text: String) =
        emit("chat:send", mapOf("conversationId" to conversationId, "content" to text, "messageType" to "text", "clientMessageId" to "peer-${System.nanoTime()}"))

    /** The next socket event of [type], skipping the others; the main looper keeps running meanwhile. */
    fun next(type: String, timeoutMs: Long = 10_000): JsonObject {
        var found: JsonObject? = null
        TestBackend.waitFor(timeoutMs) {
            while (found == null) {
                val e = events.poll(0, TimeUnit.MILLISECONDS) ?: break
                if (e.get("type")?.asString == type) found = e
            }
            found != null
        }
        return found!!
    }

    fun close() {
        socket?.close(1000, null)
    }
}
