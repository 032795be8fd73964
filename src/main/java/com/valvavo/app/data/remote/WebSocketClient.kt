/*
 * Keeps one OkHttp WebSocket open to the chat server, authenticated with the stored access token.
 * It turns incoming JSON text frames into typed calls on a WebSocketEventsListener and writes
 * outgoing chat, call-signalling, status and presence events as JSON. connect() builds the ws/wss
 * URL, replaces any earlier socket and installs a listener for that socket. That listener's open,
 * close and failure callbacks update the shared connection flags and the reconnect counter.
 * Unplanned closes and failures lead to scheduleReconnect(), which waits with exponential backoff
 * on an IO coroutine and calls connect() again; disconnect() sets a flag that stops this loop.
 * Each parsed event reaches the listener from a main-thread coroutine, and every sender goes
 * through sendPayload(), which reports whether OkHttp accepted the frame.
 */
package com.valvavo.app.data.remote

import androidx.core.content.pm.PackageInfoCompat
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.util.TimeUtils
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The listener is a var so that setListener() can swap it later. The preferences supply the token,
 * the server URL, the current user id and the block list, and they are read again on every
 * connect() and every event.
 */
class WebSocketClient(
    private val preferencesManager: PreferencesManager,
    private var listener: WebSocketEventsListener
) {
    private val gson = Gson()
    /**
     * One client is shared by every socket this class opens. A 10 s connect timeout ends a stalled
     * handshake in onFailure, and therefore in a reconnect. The 20 s ping keeps an idle connection
     * alive and lets OkHttp notice a dead peer, since the read timeout is disabled.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // Permanecer ligado indefinidamente
        .build()

    /**
     * This is the socket of the latest connect(). It is set before the handshake finishes and is
     * null after disconnect(), so sendPayload() returns false only in that null case.
     */
    private var webSocket: WebSocket? = null

    // The listener of the latest connect(); callbacks of an older socket are ignored
    @Volatile
    private var currentListener: WebSocketListener? = null
    private var isIntentionalClose = false
    
    /**
     * Volatile because OkHttp callback threads write it and callers of isConnected() read it from
     * other threads.
     */
    @Volatile
    private var isConnected = false
    
    @Volatile
    private var isConnecting = false
    
    /**
     * Drives the backoff in scheduleReconnect(). Only onOpen resets it to zero, so disconnect()
     * followed by connect() keeps the count from earlier failures.
     */
    private var reconnectAttempts = 0
    /**
     * Holds the single pending reconnect, so that connect(), disconnect() and a new schedule can
     * cancel it before acting.
     */
    private var reconnectJob: Job? = null
    /**
     * Reconnect waits run on the IO dispatcher. Listener notifications are switched to
     * Dispatchers.Main with launch(Dispatchers.Main) on this same scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    private val TAG = "ValvaVo_WS"

    // O servidor avisa de atualizações comparando com o versionCode instalado (manifesto)
    private val versionCode by lazy { ValvaVoApp.instance.let { PackageInfoCompat.getLongVersionCode(it.packageManager.getPackageInfo(it.packageName, 0)) } }

    /**
     * Callbacks that are already queued read the listener property only when they run, so they
     * reach the new listener too.
     */
    fun setListener(newListener: WebSocketEventsListener) {
        listener = newListener
    }

    /**
     * True only between onOpen and the next onClosed, onFailure or disconnect().
     */
    fun isConnected(): Boolean = isConnected

    fun connect() {
        // Without a token nothing happens: no socket is opened and no reconnect is scheduled.
        val token = preferencesManager.accessToken
        if (token.isNullOrBlank()) {
            return
        }

        // Only an open socket stops the call. A connect() made while a handshake is still pending
        // goes on: it cancels that socket and starts another.
        if (isConnected && webSocket != null) {
            android.util.Log.d(TAG, "WebSocket já conectado, ignorando solicitação redundante.")
            return
        }

        // A connect replaces any pending backoff. The attempt counter is reset only when a socket
        // opens, so the delay keeps growing while the server stays unreachable.
        reconnectJob?.cancel()
        reconnectJob = null

        val baseUrl = preferencesManager.serverUrl
            .trim()
            .replace("http://", "ws://")
            .replace("https://", "wss://")
        // A single trailing slash is dropped so that appending "/ws" does not produce a double
        // slash.
        val wsUrl = if (baseUrl.endsWith("/")) baseUrl.dropLast(1) else baseUrl
        
        // The token and the version values go into the query string. The same version values are
        // also sent as headers below.
        val url = "$wsUrl/ws?token=$token&versionCode=$versionCode&version=1.1.14"

        isIntentionalClose = false
        isConnecting = true

        // The old socket is cancelled rather than closed gracefully. Since currentListener is
        // replaced further down, any later close or failure callback of the old socket returns
        // early.
        webSocket?.let {
            try {
                it.cancel()
            } catch (e: Exception) {
                // Ignorar
            }
        }

        val request = Request.Builder()
            .url(url)
            .addHeader("X-App-Version-Code", versionCode.toString())
            .addHeader("X-App-Version", "1.1.14")
            .build()

        // A new listener object is made on each connect(). Its identity is what the
        // currentListener checks in onClosed and onFailure compare against.
        val socketListener = object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                android.util.Log.d(TAG, "Conexão WebSocket estabelecida.")
                this@WebSocketClient.isConnected = true
                this@WebSocketClient.isConnecting = false
                // A successful open is the only place the backoff counter returns to zero. After
                // that, the next failure waits 2 s again.
                reconnectAttempts = 0
                // Notifica o listener na main thread
                scope.launch(Dispatchers.Main) {
                    listener.onConnected()
                }
            }

            override fun onMessage(ws: WebSocket, text: String) {
                // Frames are parsed here on OkHttp's thread; dispatch to the listener happens
                // later on the main thread.
                handleIncomingMessage(text)
            }

            // The server starts the close: answer it so that onClosed follows at once.
            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                // Code 1000 is the normal-closure status of the WebSocket protocol.
                ws.close(1000, null)
            }

            // A server-initiated close is treated like a failure. A reconnect is scheduled unless
            // disconnect() set the intentional flag. Callbacks of a socket already replaced by a
            // newer connect() are ignored.
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                if (this !== currentListener) return
                android.util.Log.d(TAG, "WebSocket fechado: $code / $reason")
                this@WebSocketClient.isConnected = false
                this@WebSocketClient.isConnecting = false
                scope.launch(Dispatchers.Main) {
                    listener.onDisconnected()
                }
                // disconnect() sets this flag before it calls close(), so the onClosed that
                // results from that close() does not start a reconnect.
                if (!isIntentionalClose) {
                    scheduleReconnect()
                }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                if (this !== currentListener) return
                android.util.Log.e(TAG, "Falha no WebSocket: ${t.message}")
                this@WebSocketClient.isConnected = false
                this@WebSocketClient.isConnecting = false
                scope.launch(Dispatchers.Main) {
                    listener.onDisconnected()
                }
                if (!isIntentionalClose) {
                    scheduleReconnect()
                }
            }
        }

        // This must be assigned before newWebSocket(), so that callbacks of the new socket already
        // match when they arrive.
        currentListener = socketListener
        webSocket = client.newWebSocket(request, socketListener)
    }

    /**
     * The flag is set before close() so that the resulting onClosed skips scheduleReconnect().
     * currentListener is left unchanged, so that onClosed still notifies the listener through
     * onDisconnected().
     */
    fun disconnect() {
        reconnectJob?.cancel()
        reconnectJob = null
        isIntentionalClose = true
        isConnected = false
        isConnecting = false
        webSocket?.close(1000, "Desconexão solicitada")
        // With the field null, every send method returns false until the next connect().
        webSocket = null
    }

    /**
     * Cancelling first keeps at most one reconnect pending, even if close and failure callbacks
     * arrive one after another.
     */
    private fun scheduleReconnect() {
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            reconnectAttempts++
            // Backoff exponencial: 2s, 4s e depois 8s por tentativa (teto de 10s)
            val delayMs = (1L shl minOf(reconnectAttempts, 3)) * 1000L
            val cappedDelay = delayMs.coerceAtMost(10000L)
            android.util.Log.d(TAG, "Tentando reconectar em ${cappedDelay / 1000}s (tentativa $reconnectAttempts)...")
            delay(cappedDelay)
            // The flag is checked again after the wait, so a disconnect() made during the delay
            // stops the retry even if the job was not cancelled. connect() then runs on the IO
            // thread.
            if (!isIntentionalClose && isActive) {
                connect()
            }
        }
    }

    /**
     * Gson's asString throws for objects and for most arrays. This helper turns those cases, a
     * missing key and JSON null into null, so the caller can tell "absent" apart from an empty
     * string.
     */
    private fun JsonElement?.asStringOrNull(): String? {
        if (this == null || this.isJsonNull) return null
        return try {
            this.asString
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Same as asStringOrNull, but it returns the default instead. A number such as 42 comes back
     * as the text "42".
     */
    private fun JsonElement?.asStringOrDefault(default: String = ""): String {
        if (this == null || this.isJsonNull) return default
        return try {
            this.asString
        } catch (e: Exception) {
            default
        }
    }

    /**
     * Gson's asBoolean on a string primitive parses it, so "true" gives true. A number gives
     * false. A missing, null or non-primitive value gives the default.
     */
    private fun JsonElement?.asBooleanOrDefault(default: Boolean = false): Boolean {
        if (this == null || this.isJsonNull) return default
        return try {
            this.asBoolean
        } catch (e: Exception) {
            default
        }
    }

    /**
     * A body that Gson cannot read as a JSON object, or one whose "type" is missing or not a
     * string, produces no callback. A type that no branch below handles is ignored silently.
     */
    private fun handleIncomingMessage(text: String) {
        try {
            val event = gson.fromJson(text, JsonObject::class.java)
            val type = event.get("type").asStringOrNull() ?: return

            // Every event gets its own main-thread coroutine. The inner catch then limits a
            // malformed field, such as a wrong-typed object or a non-numeric number, to dropping
            // that one event.
            scope.launch(Dispatchers.Main) {
                try {
                    when (type) {
                        "connection:ack" -> {
                            // If versionStatus is present but is not an object, getAsJsonObject
                            // throws and the inner catch drops the event. If it is missing, the
                            // listener is not called at all.
                            if (event.has("versionStatus") && !event.get("versionStatus").isJsonNull) {
                                val vObj = event.getAsJsonObject("versionStatus")
                                listener.onVersionStatus(
                                    vObj.get("isUpdateAvailable").asBooleanOrDefault(false),
                                    vObj.get("isMandatory").asBooleanOrDefault(false),
                                    vObj.get("latestVersion").asStringOrDefault(""),
                                    if (vObj.has("latestVersionCode") && !vObj.get("latestVersionCode").isJsonNull) vObj.get("latestVersionCode").asInt else 0,
                                    vObj.get("downloadUrl").asStringOrDefault(""),
                                    "Atualização disponível"
                                )
                            }
                        }

                        "chat:ack" -> {
                            // A missing server messageId arrives as "". clientMessageId stays
                            // null, so the listener can tell that no local message is linked.
                            val messageId = event.get("messageId").asStringOrDefault()
                            val clientMessageId = event.get("clientMessageId").asStringOrNull()
                            val status = event.get("status").asStringOrDefault()
                            listener.onMessageAck(messageId, clientMessageId, status)
                        }

                        "chat:message" -> {
                            // getAsJsonObject returns null when "message" is absent, which ends
                            // the event here. A JSON null or a primitive throws instead and is
                            // logged by the inner catch.
                            val msgObj = event.getAsJsonObject("message") ?: return@launch
                            // With no stored user id this falls back to "". Only a message whose
                            // sender_id is also missing or empty would then be marked isSent.
                            val currentUserId = preferencesManager.currentUserId ?: ""
                            val senderId = msgObj.get("sender_id").asStringOrDefault()
                            
                            // The block check runs on senderId even when it is "" because
                            // sender_id was missing.
                            if (preferencesManager.isUserBlocked(senderId)) {
                                android.util.Log.d(TAG, "Mensagem descartada de usuário bloqueado: $senderId")
                                return@launch
                            }
                            
                            // Incoming messages are always stored with status "delivered",
                            // whatever the server sends. Content and iv are stored as sent.
                            val entity = MessageEntity(
                                id = msgObj.get("id").asStringOrDefault(),
                                conversationId = msgObj.get("conversation_id").asStringOrDefault(),
                                senderId = senderId,
                                content = msgObj.get("content").asStringOrDefault(),
                                iv = msgObj.get("iv").asStringOrNull(),
                                messageType = msgObj.get("message_type").asStringOrDefault("text"),
                                replyToId = msgObj.get("reply_to_id").asStringOrNull(),
                                status = "delivered",
                                isSent = (senderId == currentUserId),
                                isEdited = msgObj.get("is_edited").asBooleanOrDefault(false),
                                isDeleted = msgObj.get("is_deleted").asBooleanOrDefault(false),
                                isViewOnce = msgObj.get("is_view_once").asBooleanOrDefault(false) ||
                                    msgObj.get("message_type").asStringOrNull() == "view_once_image" ||
                                    msgObj.get("message_type").asStringOrNull() == "view_once_video" ||
                                    msgObj.get("iv").asStringOrNull()?.contains("view_once:true") == true,
                                isViewOnceOpened = msgObj.get("view_once_opened").asBooleanOrDefault(false) ||
                                    msgObj.get("content").asStringOrNull() == "[Mídia expirada]",
                                isPinned = msgObj.get("is_pinned").asBooleanOrDefault(false),
                                createdAt = msgObj.get("created_at").asStringOrNull()?.let { timeStr ->
                                    if (timeStr.isBlank()) System.currentTimeMillis() else TimeUtils.parseIsoTimestamp(timeStr)
                                } ?: System.currentTimeMillis()
                            )
                            // The entity is only handed over here; storing it is up to the
                            // listener.
                            listener.onMessageReceived(entity)
                        }

                        "chat:receipt" -> {
                            // Every field defaults to "", so a receipt missing messageId still
                            // reaches the listener with an empty id.
                            val messageId = event.get("messageId").asStringOrDefault()
                            val status = event.get("status").asStringOrDefault()
                            val userId = event.get("userId").asStringOrDefault()
                            listener.onMessageReceipt(messageId, status, userId)
                        }

                        "chat:error" -> {
                            val code = event.get("code").asStringOrDefault("ERROR")
                            val message = event.get("message").asStringOrDefault("Erro ao processar mensagem.")
                            val clientMessageId = event.get("clientMessageId").asStringOrNull()
                            listener.onChatError(code, message, clientMessageId)
                        }

                        "chat:conversation_read" -> {
                            val convId = event.get("conversationId").asStringOrDefault()
                            val userId = event.get("userId").asStringOrDefault()
                            listener.onConversationRead(convId, userId)
                        }

                        "chat:deleted", "chat:delete" -> {
                            val messageId = event.get("messageId").asStringOrDefault()
                            val convId = event.get("conversationId").asStringOrDefault()
                            listener.onMessageDeleted(messageId, convId)
                        }

                        "chat:typing" -> {
                            val convId = event.get("conversationId").asStringOrDefault()
                            val userId = event.get("userId").asStringOrDefault()
                            // Typing events from blocked users are dropped before the remaining
                            // fields are read. A missing userId is checked as "".
                            if (preferencesManager.isUserBlocked(userId)) return@launch
                            val username = event.get("username").asStringOrDefault()
                            val displayName = event.get("displayName").asStringOrNull()
                            val isTyping = event.get("isTyping").asBooleanOrDefault(false)
                            listener.onTyping(convId, userId, username, isTyping, displayName)
                        }

                        "chat:recording_audio" -> {
                            val convId = event.get("conversationId").asStringOrDefault()
                            val userId = event.get("userId").asStringOrDefault()
                            // Same blocked-user filter as for typing events.
                            if (preferencesManager.isUserBlocked(userId)) return@launch
                            val username = event.get("username").asStringOrDefault()
                            val displayName = event.get("displayName").asStringOrNull()
                            val isRecording = event.get("isRecording").asBooleanOrDefault(false)
                            listener.onRecordingAudio(convId, userId, username, isRecording, displayName)
                        }

                        "chat:reaction" -> {
                            val messageId = event.get("messageId").asStringOrDefault()
                            val conversationId = event.get("conversationId").asStringOrDefault()
                            val userId = event.get("userId").asStringOrDefault()
                            val emoji = event.get("emoji").asStringOrDefault()
                            // reactions is passed on only when it is a string; an array or object
                            // value becomes null here.
                            val reactions = event.get("reactions").asStringOrNull()
                            listener.onMessageReaction(messageId, conversationId, userId, emoji, reactions)
                        }

                        "chat:cleared" -> {
                            val convId = event.get("conversationId").asStringOrDefault()
                            listener.onChatCleared(convId)
                        }

                        "user:status" -> {
                            // A status event without a userId cannot be attributed to anyone, so
                            // it is dropped.
                            val uId = event.get("userId").asStringOrNull() ?: return@launch
                            val status = event.get("status").asStringOrDefault()
                            val tsRaw = event.get("timestamp").asStringOrNull()
                            // The parsed timestamp may be null and is passed to the listener
                            // unchanged.
                            val ts = TimeUtils.parseIsoTimestampOrNull(tsRaw)

                            // A blocked user is always reported offline, whatever status the
                            // server sends. Otherwise only the exact text "online" counts as
                            // online, so "ONLINE" or "" gives false.
                            if (preferencesManager.isUserBlocked(uId)) {
                                listener.onUserStatus(uId, false, ts)
                            } else {
                                listener.onUserStatus(uId, status == "online", ts)
                            }
                        }

                        "status:new", "status:deleted" -> {
                            // The event carries no fields that are read; the listener is only told
                            // that something changed.
                            listener.onStatusUpdated()
                        }

                        "status:view" -> {
                            val statusId = event.get("statusId").asStringOrDefault()
                            val fromUserId = event.get("fromUserId").asStringOrDefault()
                            val fromUsername = event.get("fromUsername").asStringOrDefault()
                            val fromDisplayName = event.get("displayName").asStringOrNull()
                            val fromAvatarUrl = event.get("avatarUrl").asStringOrNull()
                            listener.onStatusView(statusId, fromUserId, fromUsername, fromDisplayName, fromAvatarUrl)
                        }

                        "status:reaction" -> {
                            val statusId = event.get("statusId").asStringOrDefault()
                            val fromUserId = event.get("fromUserId").asStringOrDefault()
                            val fromUsername = event.get("fromUsername").asStringOrDefault()
                            val emoji = event.get("emoji").asStringOrDefault()
                            val fromDisplayName = event.get("displayName").asStringOrNull()
                            val fromAvatarUrl = event.get("avatarUrl").asStringOrNull()
                            listener.onStatusReaction(statusId, fromUserId, fromUsername, emoji, fromDisplayName, fromAvatarUrl)
                        }

                        "call:incoming" -> {
                            val callerId = event.get("callerId").asStringOrDefault()
                            // Calls from blocked users are dropped before any callback, so the app
                            // never learns of them.
                            if (preferencesManager.isUserBlocked(callerId)) {
                                android.util.Log.d(TAG, "Chamada ignorada de contato bloqueado: $callerId")
                                return@launch
                            }
                            val callerUsername = event.get("callerUsername").asStringOrDefault()
                            // Unlike the status events, a missing caller display name arrives as
                            // "" rather than null.
                            val callerDisplayName = event.get("callerDisplayName").asStringOrDefault()
                            val callerAvatarUrl = event.get("callerAvatarUrl").asStringOrNull()
                            val sdp = event.get("sdp").asStringOrDefault()
                            listener.onIncomingCall(callerId, callerUsername, callerDisplayName, callerAvatarUrl, sdp)
                        }

                        "call:answered" -> {
                            val calleeId = event.get("calleeId").asStringOrDefault()
                            val sdp = event.get("sdp").asStringOrDefault()
                            // The value is read with asLong, so a non-numeric string throws and
                            // drops the event. When the key is absent the value is 0L.
                            val startedAt = if (event.has("startedAt") && !event.get("startedAt").isJsonNull) event.get("startedAt").asLong else 0L
                            listener.onCallAnswered(calleeId, sdp, startedAt)
                        }

                        "call:ringing" -> {
                            val fromUserId = event.get("fromUserId").asStringOrDefault()
                            listener.onCallRinging(fromUserId)
                        }

                        "call:ice_candidate" -> {
                            val fromUserId = event.get("fromUserId").asStringOrDefault()
                            // The candidate object is passed on as it is. If it is missing, the
                            // event is ignored.
                            val candidate = event.getAsJsonObject("candidate")
                            if (candidate != null) {
                                listener.onIceCandidateReceived(fromUserId, candidate)
                            }
                        }

                        "call:rejected" -> {
                            val fromUserId = event.get("fromUserId").asStringOrDefault()
                            val reason = event.get("reason").asStringOrDefault("Chamada recusada")
                            listener.onCallRejected(fromUserId, reason)
                        }

                        "call:ended" -> {
                            val fromUserId = event.get("fromUserId").asStringOrDefault()
                            listener.onCallEnded(fromUserId)
                        }

                        "version:incompatible", "system:version_status" -> {
                            val msg = event.get("message").asStringOrDefault("Versões diferentes não podem se comunicar por segurança. Atualize o aplicativo.")
                            val isMandatory = event.get("isMandatory").asBooleanOrDefault(true)
                            val latestVersion = event.get("latestVersion").asStringOrDefault("")
                            val latestVersionCode = if (event.has("latestVersionCode") && !event.get("latestVersionCode").isJsonNull) event.get("latestVersionCode").asInt else 0
                            val downloadUrl = event.get("downloadUrl").asStringOrDefault("")
                            listener.onVersionStatus(true, isMandatory, latestVersion, latestVersionCode, downloadUrl, msg)
                        }
                    }
                } catch (t: Throwable) {
                    android.util.Log.e(TAG, "Erro ao despachar evento WebSocket na main thread", t)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Erro ao processar mensagem do websocket", e)
        }
    }

    // Funções de Emissão de WS
    fun sendChatMessage(
        conversationId: String,
        content: String,
        iv: String?,
        messageType: String = "text",
        replyToId: String? = null,
        clientMessageId: String,
        targetUserId: String? = null
    ): Boolean {
        // Optional fields are left out of the JSON when they are null, rather than being sent as
        // JSON null.
        val payload = JsonObject().apply {
            addProperty("type", "chat:send")
            addProperty("conversationId", conversationId)
            addProperty("content", content)
            if (iv != null) addProperty("iv", iv)
            addProperty("messageType", messageType)
            if (replyToId != null) addProperty("replyToId", replyToId)
            addProperty("clientMessageId", clientMessageId)
            if (targetUserId != null) addProperty("targetUserId", targetUserId)
        }
        return sendPayload(payload)
    }

    fun sendReceipt(messageId: String, status: String): Boolean {
        val payload = JsonObject().apply {
            addProperty("type", "chat:receipt")
            addProperty("messageId", messageId)
            addProperty("status", status)
        }
        return sendPayload(payload)
    }

    fun sendTyping(conversationId: String, isTyping: Boolean, targetUserId: String? = null): Boolean {
        val payload = JsonObject().apply {
            addProperty("type", "chat:typing")
            addProperty("conversationId", conversationId)
            addProperty("isTyping", isTyping)
            if (targetUserId != null) addProperty("targetUserId", targetUserId)
        }
        return sendPayload(payload)
    }

    fun sendRecordingAudio(conversationId: String, isRecording: Boolean, targetUserId: String? = null): Boolean {
        val payload = JsonObject().apply {
            addProperty("type", "chat:recording_audio")
            addProperty("conversationId", conversationId)
            addProperty("isRecording", isRecording)
            if (targetUserId != null) addProperty("targetUserId", targetUserId)
        }
        return sendPayload(payload)
    }

    fun sendCallOffer(targetUserId: String, sdp: String): Boolean {
        val payload = JsonObject().apply {
            addProperty("type", "call:offer")
            addProperty("calleeId", targetUserId)
            addProperty("sdp", sdp)
        }
        return sendPayload(payload)
    }

    /**
     * The default startedAt is taken when this method is called, in milliseconds since the epoch.
     */
    fun sendCallAnswer(targetUserId: String, sdp: String, startedAt: Long = System.currentTimeMillis()): Boolean {
        val payload = JsonObject().apply {
            addProperty("type", "call:answer")
            // The peer goes under "callerId" here and in call:reject. The offer uses "calleeId",
            // and ICE candidates and hangup use "targetUserId".
            addProperty("callerId", targetUserId)
            addProperty("sdp", sdp)
            addProperty("startedAt", startedAt)
        }
        return sendPayload(payload)
    }

    fun sendIceCandidate(targetUserId: String, candidate: JsonObject): Boolean {
        val payload = JsonObject().apply {
            addProperty("type", "call:ice_candidate")
            addProperty("targetUserId", targetUserId)
            add("candidate", candidate)
        }
        return sendPayload(payload)
    }

    fun sendCallRinging(callerId: String): Boolean {
        val payload = JsonObject().apply {
            addProperty("type", "call:ringing")
            addProperty("callerId", callerId)
        }
        return sendPayload(payload)
    }

    fun sendCallReject(targetUserId: String, reason: String = "Chamada recusada"): Boolean {
        val payload = JsonObject().apply {
            addProperty("type", "call:reject")
            addProperty("callerId", targetUserId)
            addProperty("reason", reason)
        }
        return sendPayload(payload)
    }

    fun sendCallHangup(targetUserId: String, durationSeconds: Int): Boolean {
        val payload = JsonObject().apply {
            addProperty("type", "call:hangup")
            addProperty("targetUserId", targetUserId)
            addProperty("durationSeconds", durationSeconds)
        }
        return sendPayload(payload)
    }

    fun sendDeleteMessage(messageId: String, conversationId: String, targetUserId: String? = null): Boolean {
        val payload = JsonObject().apply {
            addProperty("type", "chat:delete")
            addProperty("messageId", messageId)
            addProperty("conversationId", conversationId)
            // Every delete sent through this method asks for deletion for everyone; there is no
            // flag for a local-only delete.
            addProperty("deleteForEveryone", true)
            if (targetUserId != null) addProperty("targetUserId", targetUserId)
        }
        return sendPayload(payload)
    }

    fun sendReaction(messageId: String, conversationId: String, emoji: String, targetUserId: String? = null): Boolean {
        val payload = JsonObject().apply {
            addProperty("type", "chat:reaction")
            addProperty("messageId", messageId)
            addProperty("conversationId", conversationId)
            addProperty("emoji", emoji)
            if (targetUserId != null) addProperty("targetUserId", targetUserId)
        }
        return sendPayload(payload)
    }

    fun sendStatusReaction(statusId: String, authorId: String, emoji: String): Boolean {
        val payload = JsonObject().apply {
            addProperty("type", "status:reaction")
            addProperty("statusId", statusId)
            addProperty("authorId", authorId)
            addProperty("emoji", emoji)
        }
        return sendPayload(payload)
    }

    fun sendStatusView(statusId: String, authorId: String): Boolean {
        val payload = JsonObject().apply {
            addProperty("type", "status:view")
            addProperty("statusId", statusId)
            addProperty("authorId", authorId)
        }
        return sendPayload(payload)
    }

    fun sendClearChat(conversationId: String, targetUserId: String? = null): Boolean {
        val payload = JsonObject().apply {
            addProperty("type", "chat:clear")
            addProperty("conversationId", conversationId)
            if (targetUserId != null) addProperty("targetUserId", targetUserId)
        }
        return sendPayload(payload)
    }

    fun queryUserStatus(targetUserId: String): Boolean {
        val payload = JsonObject().apply {
            addProperty("type", "user:query_status")
            addProperty("targetUserId", targetUserId)
        }
        return sendPayload(payload)
    }

    /**
     * Returns false when no socket exists. Otherwise it returns OkHttp's result, which is false
     * once the socket is closing or failed, or when too much data is already queued. Frames sent
     * before the handshake finishes are queued by OkHttp.
     */
    private fun sendPayload(payload: JsonObject): Boolean {
        val ws = webSocket ?: return false
        return ws.send(gson.toJson(payload))
    }
}
