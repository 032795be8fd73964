/*
 * Sits between the WebSocket client and the rest of the app. It receives each socket event as a
 * WebSocketEventsListener, updates its own StateFlows (connection, typing, audio recording,
 * presence, last seen) and passes the event on to every registered listener. Message, ack,
 * receipt, read, deletion, reaction and clear events are instead handed to handler functions
 * launched on an IO coroutine scope. A network callback registered at construction reconnects and
 * flushes the outbox when internet returns, and drops the socket when it is lost. Call events also
 * show or cancel the incoming-call notification and remember the last caller so that a call ended
 * before being answered can be told apart.
 */
package com.valvavo.app.data.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import com.google.gson.JsonObject
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.data.remote.model.SendMessageRequest
import com.valvavo.app.notification.ValvaVoNotificationManager
import com.valvavo.app.ui.call.CallViewModel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Client events may arrive on any thread. Every relay to listeners holds the listeners monitor, so
 * registering or removing a listener never overlaps an iteration from another thread.
 */
class ConnectionManager(
    internal val context: Context,
    internal val webSocketClient: WebSocketClient
) : WebSocketEventsListener {
    internal val TAG = "ConnectionManager"
    /**
     * SupervisorJob keeps one failed handler coroutine from cancelling the scope, so later
     * launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A plain set, so registering the same listener twice has no effect. All access in this class
     * goes through synchronized(listeners).
     */
    internal val listeners = mutableSetOf<WebSocketEventsListener>()

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    /**
     * Written here only by setActiveConversation; it is internal, so other code in the module can
     * read it directly.
     */
    internal val _activeConversationId = MutableStateFlow<String?>(null)
    val activeConversationId: StateFlow<String?> = _activeConversationId.asStateFlow()

    /**
     * Keyed by conversation id. A stop or a timeout sets the entry to false rather than removing
     * it, while typingUserByConv drops its entry instead.
     */
    internal val _typingStatus = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val typingStatus: StateFlow<Map<String, Boolean>> = _typingStatus.asStateFlow()

    /**
     * Conversation id mapped to the name to show: the contact's custom name, else a non-blank
     * display name, else the username, else "Alguém".
     */
    private val _typingUserByConv = MutableStateFlow<Map<String, String>>(emptyMap())
    val typingUserByConv: StateFlow<Map<String, String>> = _typingUserByConv.asStateFlow()

    /**
     * Same shape as _typingStatus, but for audio recording events, and its timeout is 6000 ms.
     */
    internal val _recordingAudioStatus = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val recordingAudioStatus: StateFlow<Map<String, Boolean>> = _recordingAudioStatus.asStateFlow()

    private val _recordingUserByConv = MutableStateFlow<Map<String, String>>(emptyMap())
    val recordingUserByConv: StateFlow<Map<String, String>> = _recordingUserByConv.asStateFlow()

    /**
     * Lazy, so constructing the manager does not touch preferences until a last-seen lookup or
     * write.
     */
    private val preferencesManager by lazy { PreferencesManager(context) }
    /**
     * Set from user status events, and also set to true by any typing or recording event from that
     * user.
     */
    internal val _onlineUsers = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val onlineUsers: StateFlow<Map<String, Boolean>> = _onlineUsers.asStateFlow()

    /**
     * In-memory last-seen cache in milliseconds as received. onUserStatus writes every value
     * stored here through to preferencesManager as well.
     */
    private val _lastSeenUsers = MutableStateFlow<Map<String, Long>>(emptyMap())
    val lastSeenUsers: StateFlow<Map<String, Long>> = _lastSeenUsers.asStateFlow()

    /**
     * A user with no entry counts as offline.
     */
    fun isUserOnline(userId: String): Boolean {
        return _onlineUsers.value[userId] ?: false
    }

    /**
     * The in-memory value wins. The persisted value is used only when memory has none, and null
     * means neither source knows the user.
     */
    fun getLastSeen(userId: String): Long? {
        return _lastSeenUsers.value[userId] ?: preferencesManager.getContactLastSeen(userId)
    }

    fun queryUserStatus(userId: String): Boolean {
        return webSocketClient.queryUserStatus(userId)
    }

    internal val typingTimeoutJobs = ConcurrentHashMap<String, Job>()
    internal val recordingAudioTimeoutJobs = ConcurrentHashMap<String, Job>()

    /**
     * If registration throws, for example SecurityException without network-state permission, the
     * failure is only logged. Construction still succeeds, but there is no automatic reconnect.
     */
    init {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            connectivityManager?.registerNetworkCallback(networkRequest, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    val app = ValvaVoApp.instance
                    // Reconnect only when logged in and in the foreground. Otherwise the return of
                    // the network does nothing here.
                    if (app.preferencesManager.isLoggedIn && app.isAppInForeground) {
                        Log.d(TAG, "Rede de internet disponível e app em primeiro plano. Conectando WebSocket e descarregando outbox...")
                        connect()
                        // If the socket is not yet reported connected when flushOutbox reads
                        // _isConnected, pending messages take the REST path. onConnected flushes
                        // again once the socket is up.
                        flushOutbox()
                    }
                }

                override fun onLost(network: Network) {
                    Log.d(TAG, "Conexão de internet perdida.")
                    // Marks the socket down at once, without waiting for onDisconnected, so any
                    // flush in the meantime uses REST. Exceptions from disconnect are ignored.
                    _isConnected.value = false
                    try {
                        webSocketClient.disconnect()
                    } catch (_: Exception) {}
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao registrar NetworkCallback", e)
        }
    }

    fun setActiveConversation(conversationId: String?) {
        _activeConversationId.value = conversationId
    }

    fun registerListener(listener: WebSocketEventsListener) {
        synchronized(listeners) {
            listeners.add(listener)
        }
    }

    fun unregisterListener(listener: WebSocketEventsListener) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    fun connect() {
        webSocketClient.connect()
    }

    fun disconnect() {
        webSocketClient.disconnect()
    }

    val client: WebSocketClient get() = webSocketClient

    /**
     * Returns at once when logged out. Otherwise the work runs in the background and the caller
     * does not wait for it.
     */
    fun flushOutbox() {
        val app = ValvaVoApp.instance
        if (!app.preferencesManager.isLoggedIn) return

        scope.launch {
            try {
                val db = app.database
                val pending = db.messageDao().getPendingOutboxMessages()
                // Nothing to send means nothing is logged.
                if (pending.isEmpty()) return@launch

                Log.d(TAG, "Reenviando ${pending.size} mensagens pendentes na caixa de saída...")
                for (msg in pending) {
                    // The socket is tried only when connected; sendChatMessage reports whether it
                    // took the message. On the socket path the row's status is not changed here.
                    // The local message id is passed as clientMessageId on both paths.
                    val sentViaSocket = if (_isConnected.value) {
                        webSocketClient.sendChatMessage(
                            conversationId = msg.conversationId,
                            content = msg.content,
                            iv = msg.iv,
                            messageType = msg.messageType,
                            replyToId = msg.replyToId,
                            clientMessageId = msg.id
                        )
                    } else false

                    // Fall back to the REST API when the socket could not take the message
                    if (!sentViaSocket) {
                        // A per-message try, so one failed request does not stop the loop for the
                        // remaining messages.
                        try {
                            val apiService = app.apiClient.apiService
                            val res = apiService.sendMessage(
                                SendMessageRequest(
                                    conversationId = msg.conversationId,
                                    content = msg.content,
                                    iv = msg.iv,
                                    messageType = msg.messageType,
                                    replyToId = msg.replyToId,
                                    clientMessageId = msg.id
                                )
                            )
                            // Only a successful HTTP response marks the row "sent". Error
                            // responses and exceptions leave it in the outbox for the next flush.
                            if (res.isSuccessful) {
                                db.messageDao().updateStatus(msg.id, "sent")
                            }
                        } catch (_: Exception) {
                        }
                    }
                }
            } catch (e: Exception) {
                // Covers failures outside the per-message try, such as the outbox query itself.
                Log.w(TAG, "Erro ao processar caixa de saída: ${e.message}")
            }
        }
    }

    /**
     * The flag is set before flushing so the flush chooses the socket path. Set after it, every
     * pending message would go through REST.
     */
    override fun onConnected() {
        _isConnected.value = true
        flushOutbox()
        synchronized(listeners) {
            listeners.forEach { it.onConnected() }
        }
    }

    override fun onDisconnected() {
        _isConnected.value = false
        synchronized(listeners) {
            listeners.forEach { it.onDisconnected() }
        }
    }

    /**
     * Moves message handling off the client's callback thread. The handler is given this scope for
     * any further work.
     */
    override fun onMessageReceived(message: MessageEntity) {
        scope.launch {
            handleIncomingMessage(scope, message)
        }
    }

    override fun onMessageAck(messageId: String, clientMessageId: String?, status: String) {
        scope.launch {
            handleMessageAck(clientMessageId, messageId, status)
        }
    }

    override fun onMessageReceipt(messageId: String, status: String, userId: String) {
        scope.launch {
            handleMessageReceipt(messageId, status, userId)
        }
    }

    /**
     * Read events caused by the current user are dropped. If no current user id is stored, nothing
     * is filtered.
     */
    override fun onConversationRead(conversationId: String, userId: String) {
        val selfId = ValvaVoApp.instance.preferencesManager.currentUserId
        if (!selfId.isNullOrBlank() && userId == selfId) {
            return
        }
        scope.launch {
            handleConversationRead(conversationId, userId)
        }
    }

    /**
     * Example: a typing=true event at t=0 ms schedules a reset at 2500 ms. Another true event at
     * 2000 ms cancels that timer and moves the reset to 4500 ms. A false event cancels the timer
     * and clears the state at once. The flows are updated before listeners are told.
     */
    override fun onTyping(conversationId: String, userId: String, username: String, isTyping: Boolean, displayName: String?) {
        val oldJob = typingTimeoutJobs[conversationId]
        oldJob?.cancel()

        // Each map is replaced by a new one, never changed in place, since collectors may still
        // hold the old map. update() makes each change atomic against the timeouts, which run on
        // another thread.
        _typingStatus.update { it + (conversationId to isTyping) }

        if (isTyping) {
            val appInst = ValvaVoApp.instance
            // Blank display names and usernames are skipped, so the label is never empty.
            val mappedName = appInst.preferencesManager.getContactCustomName(userId)
                ?: displayName?.takeIf { it.isNotBlank() }
                ?: username.ifBlank { "Alguém" }
            _typingUserByConv.update { it + (conversationId to mappedName) }

            // A typing event counts as proof of presence, but it does not change last-seen.
            _onlineUsers.update { it + (userId to true) }

            // The timeout also sends listeners a synthetic stop event with the original sender
            // details, so the UI clears even if no stop event ever arrives.
            val job = scope.launch {
                delay(2500)
                _typingStatus.update { it + (conversationId to false) }
                _typingUserByConv.update { it - conversationId }

                synchronized(listeners) {
                    listeners.forEach { it.onTyping(conversationId, userId, username, false, displayName) }
                }
            }
            typingTimeoutJobs[conversationId] = job
        } else {
            _typingUserByConv.update { it - conversationId }
        }

        synchronized(listeners) {
            listeners.forEach { it.onTyping(conversationId, userId, username, isTyping, displayName) }
        }
    }

    /**
     * Mirrors onTyping with its own flows and job map. The silence window is 6000 ms instead of
     * 2500 ms.
     */
    override fun onRecordingAudio(conversationId: String, userId: String, username: String, isRecording: Boolean, displayName: String?) {
        val oldJob = recordingAudioTimeoutJobs[conversationId]
        oldJob?.cancel()

        _recordingAudioStatus.update { it + (conversationId to isRecording) }

        if (isRecording) {
            val appInst = ValvaVoApp.instance
            val mappedName = appInst.preferencesManager.getContactCustomName(userId)
                ?: displayName?.takeIf { it.isNotBlank() }
                ?: username.ifBlank { "Alguém" }
            _recordingUserByConv.update { it + (conversationId to mappedName) }

            _onlineUsers.update { it + (userId to true) }

            // Example: a recording=true event at t=0 ms with no follow-up sets the status to false
            // and removes the name at 6000 ms, then tells listeners that recording stopped.
            val job = scope.launch {
                delay(6000)
                _recordingAudioStatus.update { it + (conversationId to false) }
                _recordingUserByConv.update { it - conversationId }

                synchronized(listeners) {
                    listeners.forEach { it.onRecordingAudio(conversationId, userId, username, false, displayName) }
                }
            }
            recordingAudioTimeoutJobs[conversationId] = job
        } else {
            _recordingUserByConv.update { it - conversationId }
        }

        synchronized(listeners) {
            listeners.forEach { it.onRecordingAudio(conversationId, userId, username, isRecording, displayName) }
        }
    }

    /**
     * Online events only set the flag. Last-seen is resolved and stored only when the user goes
     * offline.
     */
    override fun onUserStatus(userId: String, isOnline: Boolean, lastSeenTimestamp: Long?) {
        _onlineUsers.update { it + (userId to isOnline) }

        if (!isOnline) {
            // Example: offline with lastSeenTimestamp 0 falls through to the cached value, then to
            // preferences. A result of null or 0 is not stored.
            val lastSeen = when {
                lastSeenTimestamp != null && lastSeenTimestamp > 0 -> lastSeenTimestamp
                _lastSeenUsers.value[userId] != null -> _lastSeenUsers.value[userId]
                else -> preferencesManager.getContactLastSeen(userId)
            }

            if (lastSeen != null && lastSeen > 0L) {
                // A new map is assigned so collectors see a changed value. The same value is
                // persisted so getLastSeen still finds it when memory has none.
                val lastSeenMap = _lastSeenUsers.value.toMutableMap()
                lastSeenMap[userId] = lastSeen
                _lastSeenUsers.value = lastSeenMap

                preferencesManager.setContactLastSeen(userId, lastSeen)
            }
        }

        // Listeners get the raw lastSeenTimestamp, not the resolved value.
        synchronized(listeners) {
            listeners.forEach { it.onUserStatus(userId, isOnline, lastSeenTimestamp) }
        }
    }

    override fun onIncomingCall(callerId: String, callerUsername: String, callerDisplayName: String, callerAvatarUrl: String?, sdp: String) {
        // Remembers the caller so onCallEnded can detect a call dropped before any answer. The
        // notification is shown before listeners hear of the call.
        lastIncomingCallerInfo = Triple(callerId, callerUsername, callerDisplayName)
        ValvaVoNotificationManager.showIncomingCallNotification(context, callerId, callerDisplayName, callerUsername, sdp)
        synchronized(listeners) {
            listeners.forEach { it.onIncomingCall(callerId, callerUsername, callerDisplayName, callerAvatarUrl, sdp) }
        }
    }

    override fun onCallAnswered(calleeId: String, sdp: String) {
        // Answers without a start time are forwarded with startedAt 0.
        onCallAnswered(calleeId, sdp, 0L)
    }

    override fun onCallAnswered(calleeId: String, sdp: String, startedAt: Long) {
        // Clearing the caller info means a later end from this user is not treated as unanswered.
        lastIncomingCallerInfo = null
        ValvaVoNotificationManager.cancelCallNotification(context)
        synchronized(listeners) {
            listeners.forEach { it.onCallAnswered(calleeId, sdp, startedAt) }
        }
    }

    override fun onIceCandidateReceived(fromUserId: String, candidate: JsonObject) {
        synchronized(listeners) {
            listeners.forEach { it.onIceCandidateReceived(fromUserId, candidate) }
        }
    }

    override fun onCallRinging(fromUserId: String) {
        synchronized(listeners) {
            listeners.forEach { it.onCallRinging(fromUserId) }
        }
    }

    override fun onCallRejected(fromUserId: String, reason: String) {
        // Rejection clears the caller info the same way an answer does.
        lastIncomingCallerInfo = null
        ValvaVoNotificationManager.cancelCallNotification(context)
        synchronized(listeners) {
            listeners.forEach { it.onCallRejected(fromUserId, reason) }
        }
    }

    /**
     * Example: Bob calls, the stored triple holds Bob's id, and Bob then ends the call. The ids
     * match, so the info is cleared and handleCallEnded runs. An end from any other user leaves
     * the stored info untouched.
     */
    override fun onCallEnded(fromUserId: String) {
        ValvaVoNotificationManager.cancelCallNotification(context)
        val storedInfo = lastIncomingCallerInfo
        // The caller hung up before the incoming call was answered or rejected. A live
        // CallViewModel records the call and its missed-call notice itself.
        if (storedInfo != null && storedInfo.first == fromUserId) {
            val (callerId, callerUsername, callerDisplayName) = storedInfo
            lastIncomingCallerInfo = null
            // The stored info is cleared even when a live CallViewModel skips the handler.
            if (CallViewModel.activeInstance == null) scope.launch {
                handleCallEnded(callerId, callerDisplayName, callerUsername)
            }
        }
        // Listeners hear of every end, whether or not it matched the stored caller.
        synchronized(listeners) {
            listeners.forEach { it.onCallEnded(fromUserId) }
        }
    }

    override fun onMessageDeleted(messageId: String, conversationId: String) {
        scope.launch {
            handleMessageDeleted(messageId, conversationId)
        }
    }

    override fun onMessageReaction(messageId: String, conversationId: String, userId: String, emoji: String, reactions: String?) {
        scope.launch {
            // The handler takes reactions first, in a different argument order from this callback.
            handleMessageReaction(reactions, messageId, emoji, userId, conversationId)
        }
    }

    override fun onStatusReaction(statusId: String, fromUserId: String, fromUsername: String, emoji: String, displayName: String?, avatarUrl: String?) {
        synchronized(listeners) {
            listeners.forEach { it.onStatusReaction(statusId, fromUserId, fromUsername, emoji, displayName, avatarUrl) }
        }
    }

    override fun onStatusView(statusId: String, fromUserId: String, fromUsername: String, displayName: String?, avatarUrl: String?) {
        synchronized(listeners) {
            listeners.forEach { it.onStatusView(statusId, fromUserId, fromUsername, displayName, avatarUrl) }
        }
    }

    override fun onChatCleared(conversationId: String) {
        scope.launch {
            handleChatCleared(conversationId)
        }
    }

    override fun onStatusUpdated() {
        synchronized(listeners) {
            listeners.forEach { it.onStatusUpdated() }
        }
    }

    override fun onVersionStatus(isUpdateAvailable: Boolean, isMandatory: Boolean, latestVersion: String, latestVersionCode: Int, downloadUrl: String, message: String) {
        synchronized(listeners) {
            listeners.forEach { it.onVersionStatus(isUpdateAvailable, isMandatory, latestVersion, latestVersionCode, downloadUrl, message) }
        }
    }

    /**
     * Holds (callerId, username, displayName) from the latest incoming call until an answer, a
     * rejection or a matching end clears it.
     */
    private var lastIncomingCallerInfo: Triple<String, String, String>? = null

    override fun onChatError(code: String, message: String, clientMessageId: String?) {
        synchronized(listeners) {
            listeners.forEach { it.onChatError(code, message, clientMessageId) }
        }
    }
}
