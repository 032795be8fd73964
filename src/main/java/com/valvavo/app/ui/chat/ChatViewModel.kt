/*
 * Drives the chat screen. It holds the selected conversation and contact in state flows, exposes
 * the Room-backed conversation list and a swappable per-conversation message flow, and receives
 * socket events by registering itself with the connection manager at construction and
 * unregistering in onCleared. Server reads go through two sync methods that merge REST data with
 * the local rows of the same id before writing them back. Every outgoing message takes the same
 * path: insert a local row with status "sending", update the conversation preview, upload media
 * when there is a local file, try the socket, and fall back to REST only when the socket call
 * returns false. Database and network work runs in viewModelScope on Dispatchers.IO, so it ends
 * when the ViewModel is cleared.
 */
package com.valvavo.app.ui.chat

import android.util.Base64
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.crypto.CryptoManager
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.data.local.model.MessageReaction
import com.valvavo.app.data.local.model.ReactionUtils
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.ConnectionManager
import com.valvavo.app.data.remote.WebSocketEventsListener
import com.valvavo.app.data.remote.model.SendMessageRequest
import com.valvavo.app.util.ChatSoundManager
import com.valvavo.app.util.MediaFileManager
import com.valvavo.app.util.TimeUtils
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Acts as a WebSocketEventsListener so the connection manager can push events into it. Only
 * onConnected, onTyping, onRecordingAudio and onChatError change anything; every other callback
 * here has an empty body.
 */
class ChatViewModel : ViewModel(), WebSocketEventsListener {
    /**
     * Every collaborator below is read from the application instance when the ViewModel is
     * constructed, so that instance must already be set up before the first ChatViewModel exists.
     */
    private val app = ValvaVoApp.getInstance()
    /**
     * Internal rather than private, so code in the same module can reach the database through this
     * ViewModel.
     */
    internal val db: AppDatabase = app.database
    internal val apiService: ApiService = app.apiClient.apiService
    private val prefs: PreferencesManager = app.preferencesManager
    private val cryptoManager = CryptoManager()

    // Flow observables of conversations (persisted)
    val conversationsFlow: Flow<List<ConversationEntity>> = db.conversationDao().getAllConversationsFlow()

    // Active state variables
    private val _currentConversationId = MutableStateFlow<String?>(null)
    /**
     * Null means no chat is open. sendTyping, sendRecordingAudio and toggleReaction return early
     * in that case, and onTyping and onRecordingAudio compare incoming events against this value.
     */
    val currentConversationId: StateFlow<String?> = _currentConversationId.asStateFlow()

    /**
     * Default recipient for socket and REST sends whenever a caller passes no targetUserId. It
     * stays null when selectConversation is called without an otherUserId.
     */
    private val _currentOtherUserId = MutableStateFlow<String?>(null)
    val currentOtherUserId: StateFlow<String?> = _currentOtherUserId.asStateFlow()

    /**
     * Holds a Flow rather than a list, so observers re-collect when a chat is selected. It starts
     * as emptyFlow and is replaced by a Room query in selectConversation. unselectConversation
     * leaves the last query in place.
     */
    private val _messagesFlow = MutableStateFlow<Flow<List<MessageEntity>>>(emptyFlow())
    val messagesFlow: StateFlow<Flow<List<MessageEntity>>> = _messagesFlow.asStateFlow()

    /**
     * Set only by onTyping for the active conversation. A delayed job clears it 3.5 s after the
     * last "typing" event.
     */
    private val _isContactTyping = MutableStateFlow(false)
    val isContactTyping: StateFlow<Boolean> = _isContactTyping.asStateFlow()

    /**
     * Pending resets for the two peer indicators. Each new event and each conversation switch
     * cancels the old job, so an older timer cannot clear a newer state.
     */
    private var contactTypingJob: Job? = null
    private var contactRecordingAudioJob: Job? = null

    /**
     * Works like isContactTyping, but is fed by onRecordingAudio and clears after 6 s.
     */
    private val _isContactRecordingAudio = MutableStateFlow(false)
    val isContactRecordingAudio: StateFlow<Boolean> = _isContactRecordingAudio.asStateFlow()

    // Connection state links to ConnectionManager
    internal val connectionManager: ConnectionManager = app.connectionManager
    /**
     * These three are taken directly from the connection manager, so their values are whatever it
     * publishes. This ViewModel's own per-conversation indicators come from listener callbacks
     * instead.
     */
    val isConnected: StateFlow<Boolean> = connectionManager.isConnected
    val typingStatus = connectionManager.typingStatus
    val recordingAudioStatus = connectionManager.recordingAudioStatus

    /**
     * Keeps the text of the last error reported through onChatError, including a failed server
     * delete in deleteMessage. A later error overwrites it, and it stays set until clearChatError
     * writes null.
     */
    private val _chatErrorMessage = MutableStateFlow<String?>(null)
    val chatErrorMessage: StateFlow<String?> = _chatErrorMessage.asStateFlow()

    fun clearChatError() { _chatErrorMessage.value = null }

    /**
     * Turns a server-supplied id or extension into one file-name segment by replacing slash,
     * backslash and NUL with underscores. For example, id "a/b" becomes "a_b", so the received
     * file stays in the directory chosen by MediaFileManager.
     */
    private fun toFileNamePart(part: String): String =
        part.replace('/', '_').replace('\\', '_').replace('\u0000', '_')

    /**
     * Each construction registers this instance as a listener and launches a conversation sync.
     * The sync runs in viewModelScope and does not block construction. The matching unregister is
     * in onCleared.
     */
    init {
        // Register listener for WebSockets
        connectionManager.registerListener(this)
        
        // Sync conversation lists at startup
        syncConversations()
    }

    /**
     * Switches the screen to a conversation. It resets both peer indicators and their timers,
     * marks the chat as active in the connection manager, asks for the peer's status when an id is
     * known, and points messagesFlow at the Room query. A background job then corrects future
     * timestamps, clears unread state, sends read receipts if they are enabled, and finally syncs
     * messages from the server.
     */
    fun selectConversation(conversationId: String, otherUserId: String? = null) {
        _currentConversationId.value = conversationId
        _currentOtherUserId.value = otherUserId
        // Indicators are reset before the new id is used, so a typing or recording flag from the
        // previous chat cannot show in this one until a fresh event arrives.
        _isContactRecordingAudio.value = false
        contactRecordingAudioJob?.cancel()
        _isContactTyping.value = false
        contactTypingJob?.cancel()
        
        // Set active conversation
        connectionManager.setActiveConversation(conversationId)
        // A status query is sent only when the caller supplies the other user's id; group or
        // id-less selections skip it.
        if (otherUserId != null) {
            connectionManager.queryUserStatus(otherUserId)
        }
        
        // This is set synchronously, before the background work starts, so the UI shows cached
        // rows at once. Later database updates reach it through the Room flow.
        _messagesFlow.value = db.messageDao().getMessagesForConversationFlow(conversationId)
        
        // Mark unread messages as read and clear badge in background
        viewModelScope.launch(Dispatchers.IO) {
            // One timestamp is used for both the query cut-off and the clamp below, so the two
            // stay consistent within this pass.
            val now = System.currentTimeMillis()
            try {
                // Shift messages stamped in the future back by three hours, never past now
                val futureMessages = db.messageDao().getFutureMessages(conversationId, now + 30L * 1000L)
                // Only rows stamped more than 30 s after now are selected, so small clock
                // differences are left alone.
                for (m in futureMessages) {
                    val correctedCreatedAt = m.createdAt - 3L * 60L * 60L * 1000L
                    // Example: now is 10:00:00. A row at 14:00 becomes 11:00, which is still
                    // ahead, so it is stored as 09:59:59. A row at 12:30 becomes 09:30 and is
                    // stored as is.
                    val maxAllowedTime = if (correctedCreatedAt > now) now - 1000L else correctedCreatedAt
                    db.messageDao().updateCreatedAt(m.id, maxAllowedTime)
                }
            } catch (e: Exception) {
                // Ignore timestamp correction failures
            }

            // The unread rows are fetched before markAllIncomingAsRead runs, so the list reflects
            // their state before marking. That list drives the per-message receipts further down.
            db.conversationDao().clearUnreadCount(conversationId)
            val unreadMessages = db.messageDao().getUnreadIncomingMessages(conversationId)
            db.messageDao().markAllIncomingAsRead(conversationId)

            // With read receipts turned off, local rows are still marked read and the server sync
            // still runs, but nothing is sent over the socket or REST.
            if (!prefs.readReceiptsEnabled) {
                syncMessagesForConversation(conversationId) // Still sync messages
                return@launch
            }

            // The conversation-wide REST call comes first. Its failure is ignored, and the
            // per-message receipts are still attempted.
            try {
                // Sending read status for entire conversation on backend
                apiService.markConversationRead(conversationId)
            } catch (e: Exception) {
                // Ignore background markConversationRead failure
            }
            
            // Send read receipts individually via WebSocket and REST
            unreadMessages.forEach { msg ->
                connectionManager.client.sendReceipt(msg.id, "read")
                // Also mark via REST
                try {
                    // Each unread message gets both a socket receipt and a REST call. A REST
                    // failure for one message does not stop the loop for the rest.
                    apiService.markMessageRead(msg.id)
                } catch (e: Exception) {
                    // Ignore REST read marker failure on individual messages
                }
            }
            
            // Sync messages after marking them as read
            syncMessagesForConversation(conversationId)
        }
    }

    /**
     * Clears the selection synchronously. The unread cleanup for the previous chat runs in the
     * background, using the id captured before it was cleared. Peer indicators and messagesFlow
     * are left as they are; selectConversation resets them next time.
     */
    fun unselectConversation() {
        val prevId = _currentConversationId.value
        // With no chat open, only the null assignments and the connection-manager call below take
        // effect.
        if (prevId != null) {
            viewModelScope.launch(Dispatchers.IO) {
                db.conversationDao().clearUnreadCount(prevId)
                db.messageDao().markAllIncomingAsRead(prevId)
            }
        }
        _currentConversationId.value = null
        _currentOtherUserId.value = null
        connectionManager.setActiveConversation(null)
    }

    /**
     * Fetches the server's conversation list, rebuilds each row by merging it with the cached row
     * and the local message counts, and writes all rows in one insertAll. Rows that exist only
     * locally are not removed here. A non-success response or any exception leaves the cache
     * unchanged and sets no error.
     */
    fun syncConversations() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = apiService.getConversations()
                // Both checks are needed before the non-null assertion on the body below.
                if (response.isSuccessful && response.body() != null) {
                    val serverConversations = response.body()!!
                    val listToCache = mutableListOf<ConversationEntity>()
                    
                    for (rel in serverConversations) {
                        // Two database reads happen per server conversation: the cached row and
                        // the local unread count.
                        val existing = db.conversationDao().getConversationById(rel.conversationId)
                        
                        // Prefer the local unread count when it is greater than 0
                        val localUnread = db.messageDao().getUnreadCount(rel.conversationId)
                        // Example: cached 0 and local 0 gives 0, even if the server reports 5.
                        // Local 2 gives 2. Cached 3 with local 0 takes the server count, and so
                        // does a conversation not cached yet when local is 0.
                        val finalUnread = if (existing?.unreadCount == 0 && localUnread == 0) {
                            0
                        } else {
                            if (localUnread > 0) localUnread else rel.unreadCount
                        }

                        listToCache.add(
                            ConversationEntity(
                                id = rel.conversationId,
                                otherUserId = rel.otherUser?.id ?: rel.conversationId,
                                otherUsername = rel.otherUser?.username ?: rel.title ?: "Grupo",
                                otherDisplayName = prefs.getContactCustomName(rel.otherUser?.id ?: rel.conversationId) ?: 
                                                   (if (existing != null && existing.otherDisplayName != null && !existing.otherDisplayName.startsWith("ID ") && existing.otherDisplayName.isNotBlank()) existing.otherDisplayName else null) ?: 
                                                   rel.otherUser?.displayName ?: rel.title ?: "Grupo",
                                otherAvatarUrl = rel.otherUser?.avatarUrl ?: rel.avatarUrl,
                                otherPublicKey = rel.otherUser?.publicKey,
                                lastMessageContent = when {
                                    // The message type wins over the content. The text is
                                    // inspected only when the type is none of these four.
                                    rel.lastMessage?.messageType == "audio" -> "🎵 Áudio"
                                    rel.lastMessage?.messageType == "image" -> "📷 Foto"
                                    rel.lastMessage?.messageType == "video" -> "🎥 Vídeo"
                                    rel.lastMessage?.messageType == "file" -> "📄 Documento"
                                    else -> {
                                        val lastContent = rel.lastMessage?.content
                                        when {
                                            // A null last-message content keeps the cached
                                            // preview, or null when the conversation is new.
                                            lastContent == null -> if (existing != null) existing.lastMessageContent else null
                                            // The content is matched by prefix and suffix. For
                                            // example, "voice_12.m4a" or any "data:audio…" string
                                            // shows the audio label, and "clip.mp4" shows the
                                            // video label.
                                            lastContent.startsWith("data:image") -> "📷 Foto"
                                            lastContent.startsWith("data:audio") || lastContent.endsWith(".m4a") ||
                                                lastContent.endsWith(".mp3") || lastContent.contains("voice_") -> "🎵 Áudio"
                                            lastContent.startsWith("data:video") || lastContent.endsWith(".mp4") -> "🎥 Vídeo"
                                            // Length is checked only after the media heuristics,
                                            // so a long data:image string still shows the photo
                                            // label. A plain 150-character text keeps its first
                                            // 100 characters plus "...".
                                            lastContent.length > 100 -> lastContent.take(100) + "..."
                                            else -> lastContent
                                        }
                                    }
                                },
                                lastMessageAt = TimeUtils.parseIsoTimestampOrNull(rel.lastMessage?.createdAt) ?: existing?.lastMessageAt ?: System.currentTimeMillis(),
                                unreadCount = finalUnread,
                                isPinned = rel.isPinned,
                                isArchived = rel.isArchived,
                                isMuted = rel.isMuted,
                                isGroup = rel.isGroup,
                                groupTitle = rel.title,
                                groupAvatarUrl = rel.avatarUrl,
                                adminOnlyMessage = rel.adminOnlyMessage ?: existing?.adminOnlyMessage ?: false,
                                adminOnlyEditInfo = rel.adminOnlyEditInfo ?: existing?.adminOnlyEditInfo ?: false,
                                adminOnlyAddMembers = rel.adminOnlyAddMembers ?: existing?.adminOnlyAddMembers ?: false
                            )
                        )
                    }
                    // All rows are written in a single call after the loop, so a failure partway
                    // through the loop writes nothing.
                    db.conversationDao().insertAll(listToCache)
                }
            } catch (e: Exception) {
                // Ignore sync failure
            }
        }
    }

    /**
     * Downloads one conversation's messages and merges each with its local row. For every message
     * it derives a delivery status, keeps local media paths, writes server media to files, keeps a
     * close local timestamp, and preserves view-once, pin and reaction state that only exists
     * locally. After one insertAll it sends read receipts for incoming messages that are not yet
     * read. Callers are selectConversation and onConnected.
     */
    private fun syncMessagesForConversation(conversationId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = apiService.getMessages(conversationId)
                if (response.isSuccessful && response.body() != null) {
                    val myId = prefs.currentUserId ?: ""
                    val serverMessages = response.body()!!
                    // Local messages of this conversation keyed by id
                    val existingLocal = db.messageDao().getMessagesForConversation(conversationId).associateBy { it.id }
                    val processedMessagesToCache = mutableListOf<MessageEntity>()
                    
                    for (serverMsg in serverMessages) {
                        val localMsg = existingLocal[serverMsg.id]
                        // Calculate delivery state from local status, server status or receipts
                        val deliveryState = if (serverMsg.senderId == myId) {
                            // My outgoing messages: check receipts of other users
                            val allReceipts = serverMsg.receipts
                            // For outgoing messages the status is ranked: "read" from any source,
                            // then "delivered", then the local status, then "sent". Receipts count
                            // only from other users with a non-null id. Example: local "sending"
                            // with a peer's delivered receipt gives "delivered", and a local
                            // "read" is never lowered.
                            val hasRead = localMsg?.status == "read" || 
                                          serverMsg.status == "read" || 
                                          allReceipts?.any { it.status == "read" && it.userId != null && it.userId != myId } == true
                            if (hasRead) {
                                "read"
                            } else {
                                val hasDelivered = localMsg?.status == "delivered" || 
                                                   serverMsg.status == "delivered" || 
                                                   allReceipts?.any { it.status == "delivered" && it.userId != null && it.userId != myId } == true
                                // With no read or delivered signal, a local status such as
                                // "sending" or "failed" is kept. Only a message unknown locally
                                // defaults to "sent".
                                if (hasDelivered) "delivered" else localMsg?.status ?: "sent"
                            }
                        } else {
                            "read" // incoming messages are stored as read
                        }

                        // Prevent overwriting local media file paths with data strings from the server
                        val storedContent = if (localMsg != null && MediaFileManager.isLocalFilePath(localMsg.content)) {
                            // A local row that already points to a file keeps that path, so a sync
                            // does not replace it with the server's data string or URL.
                            localMsg.content
                        } else {
                            // A message counts as media if its type is in the list, its content
                            // starts with "data:", or its content is longer than 50,000
                            // characters. For example, a "text" message with 60,000 characters is
                            // treated as media.
                            val isMediaMessage = listOf("image", "video", "file", "audio", "video_note", "view_once_image", "view_once_video").contains(serverMsg.messageType) || 
                                                 serverMsg.content.startsWith("data:") || 
                                                 serverMsg.content.length > 50000
                            if (isMediaMessage && !MediaFileManager.isLocalFilePath(serverMsg.content)) {
                                // Decode base64 and store to local file
                                val fileExt = when (serverMsg.messageType) {
                                    "image" -> "jpg"
                                    "audio" -> "m4a"
                                    "video" -> "mp4"
                                    else -> {
                                        // For types other than image, audio and video, the
                                        // extension is taken from the first "|" segment of iv.
                                        // "report.pdf|1024|note" gives "pdf", while
                                        // "video_note|204800|" has no dot and gives "bin".
                                        val metadata = serverMsg.iv?.split("|") ?: emptyList()
                                        val savedFileName = metadata.firstOrNull() ?: ""
                                        savedFileName.substringAfterLast(".", "bin")
                                    }
                                }
                                // The name "received_<id>.<ext>" is derived from the server id, so
                                // later syncs of the same message map to the same file name.
                                val file = MediaFileManager.saveBase64ToLocalFile(
                                    app,
                                    serverMsg.content,
                                    "received_${toFileNamePart(serverMsg.id)}.${toFileNamePart(fileExt)}"
                                )
                                // If the file cannot be saved, the content is kept inline unless
                                // it is over 250,000 characters; in that case the transfer
                                // placeholder text is stored instead.
                                if (file != null) {
                                    file.absolutePath
                                } else {
                                    if (serverMsg.content.length > 250000) "[Arquivo transferido]" else serverMsg.content
                                }
                            } else {
                                serverMsg.content
                            }
                        }

                        // Keep local timestamp when it is within 5 seconds of the server one
                        val stableCreatedAt = if (localMsg != null) {
                            // Example: local 10:00:02.000 and server 10:00:05.500 differ by 3.5 s,
                            // so the local time is kept. A 6 s gap takes the server time, and new
                            // messages always use the server time.
                            val serverTs = TimeUtils.parseIsoTimestamp(serverMsg.createdAt)
                            if (Math.abs(localMsg.createdAt - serverTs) < 5000L) {
                                localMsg.createdAt
                            } else {
                                serverTs
                            }
                        } else {
                            TimeUtils.parseIsoTimestamp(serverMsg.createdAt)
                        }

                        // Determine isViewOnce state based on message type, IV metadata, or local existence
                        val isViewOnceState = serverMsg.messageType == "view_once_image" || 
                                              serverMsg.messageType == "view_once_video" || 
                                              (serverMsg.iv?.contains("view_once:true") == true) || 
                                              (existingLocal[serverMsg.id]?.isViewOnce == true)

                        // Restore view-once opened status if content is expired or the local marker is saved
                        val viewOnceOpenedState = (localMsg?.isViewOnceOpened == true) || (storedContent == "[Mídia expirada]")
                        // Pin state, like the reactions below, comes only from the local row, so a
                        // sync keeps whatever the user pinned on this device.
                        val pinnedState = localMsg?.isPinned == true

                        // Once a view-once message is opened, the stored content becomes the
                        // expired-media marker, whatever the server sent, and the opened flag
                        // keeps it that way on later syncs.
                        processedMessagesToCache.add(
                            MessageEntity(
                                id = serverMsg.id,
                                conversationId = serverMsg.conversationId,
                                senderId = serverMsg.senderId,
                                content = if (viewOnceOpenedState) "[Mídia expirada]" else storedContent,
                                iv = serverMsg.iv,
                                messageType = serverMsg.messageType,
                                status = deliveryState,
                                isSent = serverMsg.senderId == myId,
                                replyToId = serverMsg.replyToId,
                                isEdited = serverMsg.isEdited,
                                isDeleted = serverMsg.isDeleted,
                                isViewOnce = isViewOnceState,
                                isViewOnceOpened = viewOnceOpenedState,
                                isPinned = pinnedState,
                                reactions = localMsg?.reactions,
                                createdAt = stableCreatedAt
                            )
                        )
                    }
                    // Rows are written only after every message is processed, so the receipt pass
                    // below runs after local rows already say "read".
                    db.messageDao().insertAll(processedMessagesToCache)
                    
                    // Send read receipts for incoming messages not yet read
                    if (!prefs.readReceiptsEnabled) return@launch
                    // The check below uses existingLocal, captured before insertAll. So an
                    // incoming message that was new or unread before this sync still gets a
                    // receipt, even though it was just stored as "read".
                    serverMessages.forEach { msg ->
                        if (msg.senderId != myId) {
                            val localMsg = existingLocal[msg.id]
                            val currentDeliveryState = localMsg?.status
                            // Already marked read locally? skip
                            if (currentDeliveryState != "read") {
                                // Is message already read by myself in receipts array?
                                val isReadByMyself = msg.receipts?.any { it.status == "read" && it.userId == myId } == true
                                // Messages whose receipts already list a read by the current user
                                // are skipped, which avoids resending on each sync.
                                if (!isReadByMyself) {
                                    connectionManager.client.sendReceipt(msg.id, "read")
                                    // sync with REST too
                                    try {
                                        apiService.markMessageRead(msg.id)
                                    } catch (e: Exception) {
                                        // Ignore error
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Ignore load failure on REST sync
            }
        }
    }

    /**
     * Sends a text message local-first. Blank text, or no stored user id, returns without doing
     * anything. The random id becomes both the row id and the clientMessageId on the socket and
     * REST paths, so all three carry the same value.
     */
    fun sendMessage(conversationId: String, text: String, replyToId: String? = null, targetUserId: String? = null) {
        if (text.isBlank()) return
        val myId = prefs.currentUserId ?: return
        val receiverUserId = targetUserId ?: _currentOtherUserId.value
        
        val messageId = UUID.randomUUID().toString()
        
        val localTimestamp = System.currentTimeMillis()
        // Of the send methods in this class, only this one sets the expiration time and the
        // ephemeral flag, both from the self-destruct preferences, with the same local timestamp
        // as the base.
        val localMessage = MessageEntity(
            id = messageId,
            conversationId = conversationId,
            senderId = myId,
            content = text,
            iv = null,
            messageType = "text",
            replyToId = replyToId,
            status = "sending",
            isSent = true,
            createdAt = localTimestamp,
            expirationTimestamp = prefs.selfDestructExpiresAt(localTimestamp),
            isEphemeral = prefs.selfDestructTimer != "off"
        )
        
        // The local insert and the preview update happen before any network call, so the message
        // appears at once even when offline.
        viewModelScope.launch(Dispatchers.IO) {
            // 1) Insert local and show immediately
            db.messageDao().insertOrUpdate(localMessage)
            
            // Update conversation preview sorting
            db.conversationDao().updateLastMessage(conversationId, text, localTimestamp)
            
            // 2) Send live via socket
            val wsSuccess = connectionManager.client.sendChatMessage(
                conversationId = conversationId,
                content = text,
                iv = null,
                messageType = "text",
                replyToId = replyToId,
                clientMessageId = messageId,
                targetUserId = receiverUserId
            )
            
            // If WS failed, send via REST service
            if (!wsSuccess) {
                // REST is tried only when the socket call returns false. When the socket call
                // succeeds, this method leaves the status at "sending".
                try {
                    val restResponse = apiService.sendMessage(
                        SendMessageRequest(
                            conversationId = conversationId,
                            content = text,
                            replyToId = replyToId,
                            clientMessageId = messageId,
                            targetUserId = receiverUserId
                        )
                    )
                    // Status mapping: 2xx sets "sent", and 4xx sets "failed". A 5xx, any other
                    // code or an exception leaves "sending"; for example, a 503 keeps the message
                    // pending.
                    if (restResponse.isSuccessful) {
                        db.messageDao().updateStatus(messageId, "sent")
                    } else if (restResponse.code() in 400..499) {
                        db.messageDao().updateStatus(messageId, "failed")
                    }
                } catch (e: Exception) {
                    // Leave as "sending"
                }
            }
        }
    }

    /**
     * Sends a voice note. The local row points to a file, and iv carries the waveform text. The
     * network content is an uploaded URL when the upload succeeds, otherwise the original base64,
     * followed by the same socket-then-REST flow as text.
     */
    fun sendAudioMessage(conversationId: String, audioBase64: String, durationSeconds: Int, targetUserId: String? = null, waveform: String? = null, localAudioFilePath: String? = null) {
        if (audioBase64.isBlank()) return
        val myId = prefs.currentUserId ?: return
        val receiverUserId = targetUserId ?: _currentOtherUserId.value

        val messageId = UUID.randomUUID().toString()
        val localTimestamp = System.currentTimeMillis()

        // Salvar o áudio localmente em arquivo
        val savedPath = localAudioFilePath ?: run {
            // A path from the caller is used as is. Otherwise the base64 is saved as
            // voice_<id>.m4a, and if saving fails the row stores the base64 string itself as its
            // content.
            val savedFile = MediaFileManager.saveBase64ToLocalFile(app, audioBase64, "voice_${messageId}.m4a")
            savedFile?.absolutePath ?: audioBase64
        }

        val localMessage = MessageEntity(
            id = messageId,
            conversationId = conversationId,
            senderId = myId,
            content = savedPath, // salva caminho do arquivo local
            iv = waveform, // usa campo iv para armazenar lista de amplitudes!
            messageType = "audio",
            status = "sending",
            isSent = true,
            createdAt = localTimestamp
        )

        viewModelScope.launch(Dispatchers.IO) {
            db.messageDao().insertOrUpdate(localMessage)
            // The preview includes the caller's duration, so 12 gives the voice-message label
            // followed by "(12s)".
            db.conversationDao().updateLastMessage(conversationId, "🎤 Mensagem de voz (${durationSeconds}s)", localTimestamp)

            // Tentar upload do áudio para Cloudflare R2 se o arquivo existir localmente
            var uploadedUrl: String = audioBase64
            // An upload happens only when savedPath is a local file that exists. uploadedUrl
            // starts as the base64 input, so a failed upload or a blank URL sends base64 instead.
            try {
                val audioFile = if (MediaFileManager.isLocalFilePath(savedPath)) {
                    File(savedPath.removePrefix("file://"))
                } else null
                if (audioFile != null && audioFile.exists()) {
                    // The file goes up as multipart part "file" with media type audio/mp4, and the
                    // "audio" text part tells the endpoint the media kind.
                    val reqFile = audioFile.asRequestBody("audio/mp4".toMediaTypeOrNull())
                    val filePart = MultipartBody.Part.createFormData("file", audioFile.name, reqFile)
                    val typePart = "audio".toRequestBody("text/plain".toMediaTypeOrNull())
                    val uploadResponse = apiService.uploadMedia(filePart, typePart)
                    if (uploadResponse.isSuccessful) {
                        val url = uploadResponse.body()?.url
                        if (!url.isNullOrBlank()) {
                            uploadedUrl = url
                            Log.d("ChatViewModel", "Áudio enviado ao R2: $uploadedUrl")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w("ChatViewModel", "Upload áudio R2 falhou: ${e.message}")
            }

            // enviar a URL do R2 (ou base64 como fallback)
            val socketContent = uploadedUrl

            // The waveform travels in the iv field on both the socket and REST paths, matching
            // what the local row stores.
            val wsSuccess = connectionManager.client.sendChatMessage(
                conversationId = conversationId,
                content = socketContent,
                iv = waveform, // waveform data is passed in iv field
                messageType = "audio",
                replyToId = null,
                clientMessageId = messageId,
                targetUserId = receiverUserId
            )

            if (!wsSuccess) {
                try {
                    val restResponse = apiService.sendMessage(
                        SendMessageRequest(
                            conversationId = conversationId,
                            content = socketContent,
                            iv = waveform,
                            messageType = "audio",
                            clientMessageId = messageId,
                            targetUserId = receiverUserId
                        )
                    )
                    // Same mapping as sendMessage: 2xx sets "sent", 4xx sets "failed", and
                    // anything else stays "sending".
                    if (restResponse.isSuccessful) {
                        db.messageDao().updateStatus(messageId, "sent")
                    } else if (restResponse.code() in 400..499) {
                        db.messageDao().updateStatus(messageId, "failed")
                    }
                } catch (e: Exception) {
                    // keep message as sending locally if offline
                }
            }
        }
    }

    // Enviar mídia (imagem, vídeo, figurinha ou documento)
    fun sendMediaMessage(
        conversationId: String,
        content: String, // caminho de arquivo local ou conteúdo base64
        messageType: String, // "image", "video", "sticker", "file"
        caption: String? = null,
        fileName: String? = null,
        fileSize: Long? = null,
        targetUserId: String? = null,
        networkPayload: String? = null, // conteúdo pronto para a rede, se já disponível
        isViewOnce: Boolean = false // Visualização única
    ) {
        // Blank content or a missing user id ends the call before anything is stored. Otherwise
        // this builds a local row plus iv metadata, then uploads, sends over the socket, and falls
        // back to REST as the other send methods do.
        if (content.isBlank()) return
        val myId = prefs.currentUserId ?: return
        val receiverUserId = targetUserId ?: _currentOtherUserId.value

        val messageId = UUID.randomUUID().toString()
        val localTimestamp = System.currentTimeMillis()

        // With isViewOnce, "video" maps to view_once_video and every other type to
        // view_once_image; a sticker sent as view-once, for example, becomes view_once_image.
        val actualType = if (isViewOnce) {
            if (messageType == "video") "view_once_video" else "view_once_image"
        } else {
            messageType
        }

        // ivField contém metadados úteis como nome, tamanho, legenda e visualização única
        val fs = fileSize ?: 0L
        // Examples: a file becomes "report.pdf|2048|caption", a view-once image becomes
        // "caption|view_once:true", and a video with no size becomes "video|0|".
        // syncMessagesForConversation reads the first segment's extension and the "view_once:true"
        // marker back from this field.
        val ivField = when (messageType) {
            "file" -> "${fileName ?: "documento"}|$fs|${caption ?: ""}"
            "image" -> if (isViewOnce) "${caption ?: ""}|view_once:true" else caption
            "video" -> "${fileName ?: "video"}|$fs|${caption ?: ""}${if (isViewOnce) "|view_once:true" else ""}"
            else -> caption
        }

        // Conteúdo para a rede; quando não fornecido, é montado a partir do conteúdo recebido
        var payloadToSend: String? = networkPayload

        // There are three cases. With no payload and a local file, the file is turned into a data
        // URI for the network and its path is kept for display. With no payload and base64
        // content, the content is saved to a file and sent as is. With a payload supplied, both
        // are used exactly as given.
        val localContentPath = if (networkPayload == null) {
            if (MediaFileManager.isLocalFilePath(content)) {
                // Se já for um arquivo, converte para base64 para o envio pela rede
                try {
                    val file = File(content.removePrefix("file://"))
                    val bytes = file.readBytes()
                    val base64Value = Base64.encodeToString(bytes, Base64.NO_WRAP)
                    val mimeType = when (messageType) {
                        "image" -> "image/jpeg"
                        "video" -> "video/mp4"
                        "audio" -> "audio/mp3"
                        "sticker" -> "image/png"
                        else -> "application/octet-stream"
                    }
                    // This produces "data:<mime>;base64,<bytes>", for example
                    // "data:image/jpeg;base64,…" for an image. If reading fails, the path string
                    // itself becomes the payload.
                    payloadToSend = "data:$mimeType;base64,$base64Value"
                } catch (e: Exception) {
                    payloadToSend = content
                }
                content
            } else {
                // Conteúdo base64: salvamos em arquivo local para exibição
                val ext = when (messageType) {
                    "image" -> "jpg"
                    "video" -> "mp4"
                    "audio" -> "m4a"
                    "sticker" -> "png"
                    else -> (fileName ?: "doc").substringAfterLast(".", "bin")
                }
                // The extension comes from the type, or else from the file name: "notes.txt" gives
                // "txt", and no name gives "doc", which has no dot and therefore "bin".
                val tempFile = MediaFileManager.saveBase64ToLocalFile(app, content, "sent_${messageId}.$ext")
                payloadToSend = content
                // If saving fails, the row displays from the base64 content itself.
                tempFile?.absolutePath ?: content
            }
        } else {
            content
        }

        // The row stores the display path and the real metadata, while actualType carries the
        // view-once variant.
        val localMessage = MessageEntity(
            id = messageId,
            conversationId = conversationId,
            senderId = myId,
            content = localContentPath, // Arquivo local para renderização
            iv = ivField,
            messageType = actualType,
            status = "sending",
            isSent = true,
            isViewOnce = isViewOnce,
            createdAt = localTimestamp
        )

        // View-once checks come first, so a captioned view-once image shows the view-once label,
        // not its caption. A sticker falls through to the generic attachment label.
        val previewText = when {
            isViewOnce && messageType == "video" -> "① Vídeo (Visualização única)"
            isViewOnce -> "① Foto (Visualização única)"
            messageType == "image" -> if (!caption.isNullOrBlank()) "📷 $caption" else "📷 Foto"
            messageType == "video" -> if (!caption.isNullOrBlank()) "🎥 $caption" else "🎥 Vídeo"
            messageType == "file" -> "📄 ${fileName ?: "Documento/Arquivo"}"
            else -> "📎 Arquivo"
        }

        viewModelScope.launch(Dispatchers.IO) {
            // 1) Salva localmente e popula o preview
            db.messageDao().insertOrUpdate(localMessage)
            db.conversationDao().updateLastMessage(conversationId, previewText, localTimestamp)

            // Upload do arquivo para Cloudflare R2
            // Se bem-sucedido, usa a URL do R2 como content; senão usa o payload (fallback)
            var uploadedUrl: String? = payloadToSend
            // The upload runs only when the display path is an existing local file. If the content
            // was base64 and could not be saved, the inline payload is sent without an upload.
            try {
                val filePath = localContentPath
                val mediaFile = if (MediaFileManager.isLocalFilePath(filePath)) {
                    File(filePath.removePrefix("file://"))
                } else null

                if (mediaFile != null && mediaFile.exists()) {
                    // This MIME table is for the upload; the data-URI table above is separate, and
                    // the two are not required to match.
                    val mimeType = when (messageType) {
                        "image" -> "image/jpeg"
                        "video" -> "video/mp4"
                        "audio" -> "audio/mp4"
                        "sticker" -> "image/png"
                        else -> "application/octet-stream"
                    }
                    val reqFile = mediaFile.asRequestBody(mimeType.toMediaTypeOrNull())
                    val filePart = MultipartBody.Part.createFormData("file", mediaFile.name, reqFile)
                    // Each type becomes its plural form for the upload category, for example image
                    // → images and file → files.
                    val typePart = (if (messageType == "sticker") "stickers" else "${messageType}s")
                        .toRequestBody("text/plain".toMediaTypeOrNull())

                    val uploadResponse = apiService.uploadMedia(filePart, typePart)
                    if (uploadResponse.isSuccessful) {
                        val url = uploadResponse.body()?.url
                        if (!url.isNullOrBlank()) {
                            uploadedUrl = url // Usa a URL do R2 no lugar do payload
                            Log.d("ChatViewModel", "Mídia enviada ao R2: $uploadedUrl")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w("ChatViewModel", "Upload R2 falhou: ${e.message}")
            }

            val socketContent = uploadedUrl ?: ""

            // The metadata in ivField and the view-once type go out unchanged on both the socket
            // and REST paths.
            val wsSuccess = connectionManager.client.sendChatMessage(
                conversationId = conversationId,
                content = socketContent,
                iv = ivField, // pass extra metadata
                messageType = actualType,
                replyToId = null,
                clientMessageId = messageId,
                targetUserId = receiverUserId
            )

            if (!wsSuccess) {
                try {
                    // Envia pela REST
                    val restResponse = apiService.sendMessage(
                        SendMessageRequest(
                            conversationId = conversationId,
                            content = socketContent,
                            iv = ivField,
                            messageType = actualType,
                            clientMessageId = messageId,
                            targetUserId = receiverUserId
                        )
                    )
                    // Same result mapping as the other sends: 2xx sets "sent", 4xx sets "failed",
                    // and anything else stays "sending".
                    if (restResponse.isSuccessful) {
                        db.messageDao().updateStatus(messageId, "sent")
                    } else if (restResponse.code() in 400..499) {
                        db.messageDao().updateStatus(messageId, "failed")
                    }
                } catch (e: Exception) {
                    // keep in sending locally
                }
            }
        }
    }

    /**
     * Marca uma mensagem de visualização única como aberta e apaga o arquivo local da mídia.
     */
    fun markViewOnceOpened(messageId: String) {
        // If the message id is unknown, nothing happens. Otherwise the local media file is deleted
        // if it exists, and the row is flagged as opened even when the delete throws; a later sync
        // then stores the expired-media marker as its content.
        viewModelScope.launch(Dispatchers.IO) {
            val message = db.messageDao().getMessageById(messageId) ?: return@launch
            if (MediaFileManager.isLocalFilePath(message.content)) {
                try {
                    val file = File(message.content.removePrefix("file://"))
                    if (file.exists()) {
                        file.delete()
                    }
                } catch (e: Exception) {
                    // ignore
                }
            }
            db.messageDao().markViewOnceOpened(messageId)
        }
    }

    // Fixar mensagem no topo da conversa
    fun pinMessage(conversationId: String, message: MessageEntity) {
        // Keeps at most one pinned message per conversation by unpinning all of them before
        // pinning this one, then stores the message id and a preview on the conversation.
        viewModelScope.launch(Dispatchers.IO) {
            // Desfixa todas as outras mensagens da conversa
            db.messageDao().unpinAllForConversation(conversationId)
            // Fixa esta mensagem
            db.messageDao().setPinned(message.id, true)
            // Atualiza o registro na conversa
            val previewText = when {
                // View-once messages get a generic label so their content is not shown. Other
                // types get a fixed label, and plain text is cut to 80 characters.
                message.isViewOnce -> "① Mídia de visualização única"
                message.messageType == "image" || message.messageType == "view_once_image" -> "📷 Foto"
                message.messageType == "video" || message.messageType == "view_once_video" -> "🎥 Vídeo"
                message.messageType == "video_note" -> "⭕ Mensagem de vídeo"
                message.messageType == "audio" -> "🎤 Mensagem de voz"
                message.messageType == "sticker" -> "📑 Figurinha"
                message.messageType == "file" -> "📄 Documento"
                else -> message.content.take(80)
            }
            db.conversationDao().updatePinnedMessage(conversationId, message.id, previewText)
        }
    }

    // Desfixar mensagem
    fun unpinMessage(conversationId: String, messageId: String? = null) {
        // Every pin in the conversation is cleared whether or not an id is given, and the
        // conversation's pinned id and preview are reset to null.
        viewModelScope.launch(Dispatchers.IO) {
            if (messageId != null) {
                db.messageDao().setPinned(messageId, false)
            }
            db.messageDao().unpinAllForConversation(conversationId)
            db.conversationDao().updatePinnedMessage(conversationId, null, null)
        }
    }

    // Enviar mensagem de vídeo (bolha com loop automático)
    fun sendVideoNote(conversationId: String, videoFile: File, targetUserId: String? = null) {
        // A missing or zero-length file returns before any row is created.
        if (!videoFile.exists() || videoFile.length() == 0L) return
        val myId = prefs.currentUserId ?: return
        val receiverUserId = targetUserId ?: _currentOtherUserId.value

        val messageId = UUID.randomUUID().toString()
        val localTimestamp = System.currentTimeMillis()

        // The iv holds a fixed tag, the file size in bytes and an empty caption; 204,800 bytes
        // gives "video_note|204800|".
        val ivField = "video_note|${videoFile.length()}|"

        val localMessage = MessageEntity(
            id = messageId,
            conversationId = conversationId,
            senderId = myId,
            content = videoFile.absolutePath,
            iv = ivField,
            messageType = "video_note",
            status = "sending",
            isSent = true,
            createdAt = localTimestamp
        )

        viewModelScope.launch(Dispatchers.IO) {
            db.messageDao().insertOrUpdate(localMessage)
            db.conversationDao().updateLastMessage(conversationId, "⭕ Mensagem de vídeo", localTimestamp)

            // Upload para R2
            var uploadedUrl = "data:video/mp4;base64," + Base64.encodeToString(videoFile.readBytes(), Base64.NO_WRAP)
            // uploadedUrl starts as a full data URI of the video, built before the upload, so a
            // failed upload or a blank URL sends the inline video instead.
            try {
                val reqFile = videoFile.asRequestBody("video/mp4".toMediaTypeOrNull())
                // The uploaded name comes from the message id rather than the local file name, and
                // the category is "videos".
                val filePart = MultipartBody.Part.createFormData("file", "video_note_${messageId}.mp4", reqFile)
                val typePart = "videos".toRequestBody("text/plain".toMediaTypeOrNull())
                val uploadResponse = apiService.uploadMedia(filePart, typePart)
                if (uploadResponse.isSuccessful) {
                    val url = uploadResponse.body()?.url
                    if (!url.isNullOrBlank()) uploadedUrl = url
                }
            } catch (e: Exception) {
                Log.w("ChatViewModel", "Upload video_note R2 falhou: ${e.message}")
            }

            val wsSuccess = connectionManager.client.sendChatMessage(
                conversationId = conversationId,
                content = uploadedUrl,
                iv = "video_note|${videoFile.length()}|",
                messageType = "video_note",
                replyToId = null,
                clientMessageId = messageId,
                targetUserId = receiverUserId
            )

            // REST fallback and status mapping are the same as in sendMessage.
            if (!wsSuccess) {
                try {
                    val restResponse = apiService.sendMessage(
                        SendMessageRequest(
                            conversationId = conversationId,
                            content = uploadedUrl,
                            iv = "video_note|${videoFile.length()}|",
                            messageType = "video_note",
                            clientMessageId = messageId,
                            targetUserId = receiverUserId
                        )
                    )
                    if (restResponse.isSuccessful) {
                        db.messageDao().updateStatus(messageId, "sent")
                    } else if (restResponse.code() in 400..499) {
                        db.messageDao().updateStatus(messageId, "failed")
                    }
                } catch (e: Exception) {
                    // Queued locally
                }
            }
        }
    }

    /**
     * With no active conversation this does nothing. The recipient defaults to the current other
     * user.
     */
    fun sendTyping(isTyping: Boolean, targetUserId: String? = null) {
        val conversationId = _currentConversationId.value ?: return
        val receiverUserId = targetUserId ?: _currentOtherUserId.value
        connectionManager.client.sendTyping(conversationId, isTyping, receiverUserId)
    }

    /**
     * Same rules as sendTyping, but for the recording indicator on the peer's side.
     */
    fun sendRecordingAudio(isRecording: Boolean, targetUserId: String? = null) {
        val conversationId = _currentConversationId.value ?: return
        val receiverUserId = targetUserId ?: _currentOtherUserId.value
        connectionManager.client.sendRecordingAudio(conversationId, isRecording, receiverUserId)
    }

    /**
     * This only notifies the server. The preference is checked inside the coroutine, and the local
     * row is not changed here.
     */
    fun markMessageRead(messageId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            if (!prefs.readReceiptsEnabled) return@launch
            connectionManager.client.sendReceipt(messageId, "read")
            // sync with REST too
            try {
                apiService.markMessageRead(messageId)
            } catch (e: Exception) {
                // ignore error
            }
        }
    }

    /**
     * Deleting for everyone clears the row locally, sets the preview to the deleted-message text,
     * then notifies the socket and REST; a REST failure is reported through chatErrorMessage.
     * Deleting for oneself only removes the local row.
     */
    fun deleteMessage(messageId: String, conversationId: String, deleteForEveryone: Boolean, targetUserId: String? = null) {
        val receiverUserId = targetUserId ?: _currentOtherUserId.value
        viewModelScope.launch(Dispatchers.IO) {
            if (deleteForEveryone) {
                db.messageDao().markAsDeleted(messageId)
                db.messageDao().clearMessageForEveryone(messageId)
                // When deleted for everyone, also update conversation preview
                db.conversationDao().updateLastMessage(conversationId, "Mensagem apagada", System.currentTimeMillis())
                // Socket notify
                connectionManager.client.sendDeleteMessage(messageId, conversationId, receiverUserId)
                // Also REST
                try {
                    apiService.deleteMessage(messageId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    onChatError("DELETE_FAILED", "Não foi possível apagar a mensagem no servidor.", null)
                }
            } else {
                db.messageDao().deletePermanently(messageId)
            }
        }
    }

    // Enviar uma figurinha
    fun sendSticker(conversationId: String, stickerContent: String, targetUserId: String? = null) {
        // Goes through sendMediaMessage with the sticker type and a fixed caption. That caption
        // becomes the iv, and the preview falls to the generic attachment label.
        sendMediaMessage(
            conversationId = conversationId,
            content = stickerContent,
            messageType = "sticker",
            caption = "Figurinha",
            targetUserId = targetUserId
        )
    }

    /**
     * Delegates to sendSticker unchanged, so both entry points behave the same.
     */
    fun sendStickerMessage(conversationId: String, stickerContent: String, targetUserId: String? = null) {
        sendSticker(conversationId, stickerContent, targetUserId)
    }

    /**
     * Fire-and-forget: any result from the socket call is ignored, and nothing is stored locally.
     */
    fun sendStatusReaction(statusId: String, authorId: String, emoji: String) {
        viewModelScope.launch(Dispatchers.IO) {
            connectionManager.client.sendStatusReaction(statusId, authorId, emoji)
        }
    }

    /**
     * Like sendStatusReaction: one socket call on IO with no local change.
     */
    fun sendStatusView(statusId: String, authorId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            connectionManager.client.sendStatusView(statusId, authorId)
        }
    }

    /**
     * Deletes the local messages first and sets the preview to an empty string at the current
     * time, then notifies the socket and REST. A REST failure is ignored, so local and server
     * state can differ afterwards.
     */
    fun clearConversation(conversationId: String, targetUserId: String? = null) {
        val receiverUserId = targetUserId ?: _currentOtherUserId.value
        viewModelScope.launch(Dispatchers.IO) {
            // Apaga localmente todas as mensagens
            db.messageDao().deleteAllForConversation(conversationId)
            // Atualiza a conversa no preview para vazio
            db.conversationDao().updateLastMessage(conversationId, "", System.currentTimeMillis())

            // Notifica o servidor via Socket
            connectionManager.client.sendClearChat(conversationId, receiverUserId)

            // Notifica o servidor via REST API
            try {
                apiService.clearConversation(conversationId)
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    // Reações
    fun toggleReaction(messageId: String, emoji: String) {
        // Requires an open conversation and a stored user id. The peer that gets notified is the
        // current other user, which may be null.
        val conversationId = _currentConversationId.value ?: return
        val userId = prefs.currentUserId ?: return
        val targetUserId = _currentOtherUserId.value

        viewModelScope.launch(Dispatchers.IO) {
            val message = db.messageDao().getMessageById(messageId) ?: return@launch
            val reactions = ReactionUtils.parseReactions(message.reactions).toMutableList()

            // Verifica se o usuário já reagiu
            val existingIndex = reactions.indexOfFirst { it.userId == userId }
            // Each user has at most one reaction. Tapping the same emoji removes it, a different
            // emoji replaces it, and no prior reaction adds one; for example, 👍 then 👍 leaves
            // nothing.
            if (existingIndex >= 0) {
                if (reactions[existingIndex].emoji == emoji) {
                    // Mesma reação: remove (toggle)
                    reactions.removeAt(existingIndex)
                } else {
                    // Reação diferente: atualiza
                    reactions[existingIndex] = reactions[existingIndex].copy(emoji = emoji)
                }
            } else {
                // Adiciona nova reação
                val displayName = prefs.currentDisplayName ?: prefs.currentUsername ?: "Você"
                // New reactions take the display name, then the username, then a fixed fallback
                // label.
                reactions.add(
                    MessageReaction(
                        emoji = emoji,
                        userId = userId,
                        username = displayName
                    )
                )
            }

            // Serializa e salva no Room
            val updatedJson = ReactionUtils.serializeReactions(reactions)
            // The reaction is saved locally before the socket call. The tapped emoji is sent in
            // all three cases, without saying whether it was added, replaced or removed.
            db.messageDao().updateReactions(messageId, updatedJson)

            // Notifica o par via WebSocket
            connectionManager.client.sendReaction(messageId, conversationId, emoji, targetUserId)
        }
    }

    /**
     * Stops chat sounds, clears the active conversation and unregisters this listener. The
     * framework cancels viewModelScope, which ends any pending syncs and sends.
     */
    override fun onCleared() {
        super.onCleared()
        ChatSoundManager.stopAll()
        connectionManager.setActiveConversation(null)
        connectionManager.unregisterListener(this)
    }

    // --- Implement WebSockets interfaces for real-time chat events reception ---
    override fun onConnected() {
        // Sync data state on connect
        syncConversations()
        // After each reconnect the conversation list is resynced, and so are the open chat's
        // messages when its id is non-empty.
        val activeConvo = _currentConversationId.value
        if (activeConvo != null && activeConvo.isNotEmpty()) {
            syncMessagesForConversation(activeConvo)
        }
    }

    /**
     * This ViewModel changes no state for disconnects, incoming messages, receipts or acks; the UI
     * reads messages from the Room flow set in selectConversation.
     */
    override fun onDisconnected() {
        // No-op
    }

    override fun onMessageReceived(message: MessageEntity) {
        // No-op
    }

    override fun onMessageReceipt(messageId: String, status: String, userId: String) {
        // No-op
    }

    override fun onMessageAck(messageId: String, clientMessageId: String?, status: String) {
        // No-op
    }

    override fun onTyping(
        conversationId: String,
        userId: String,
        username: String,
        isTyping: Boolean,
        displayName: String?
    ) {
        // Events for other conversations are ignored, and so is the sending user's id.
        val activeConvId = _currentConversationId.value
        if (activeConvId == conversationId) {
            contactTypingJob?.cancel()
            _isContactTyping.value = isTyping
            // A "typing" event restarts the 3.5 s timer; a "stopped" event clears the flag at
            // once. Example: events at 0 s and 2 s turn the indicator off at 5.5 s.
            if (isTyping) {
                contactTypingJob = viewModelScope.launch {
                    delay(3500L)
                    _isContactTyping.value = false
                }
            }
        }
    }

    override fun onRecordingAudio(
        conversationId: String,
        userId: String,
        username: String,
        isRecording: Boolean,
        displayName: String?
    ) {
        val activeConvId = _currentConversationId.value
        if (activeConvId == conversationId) {
            contactRecordingAudioJob?.cancel()
            _isContactRecordingAudio.value = isRecording
            // Same pattern as onTyping with a 6 s timer: events at 0 s and 4 s clear the flag at
            // 10 s.
            if (isRecording) {
                contactRecordingAudioJob = viewModelScope.launch {
                    delay(6000L)
                    _isContactRecordingAudio.value = false
                }
            }
        }
    }

    /**
     * Call signalling events are received here as well, but this ViewModel changes no state for
     * them.
     */
    override fun onCallRinging(fromUserId: String) {
        // No-op for chat viewmodel
    }

    override fun onCallAnswered(calleeId: String, sdp: String) {
        // No-op for chat viewmodel
    }

    override fun onCallRejected(fromUserId: String, reason: String) {
        // No-op for chat viewmodel
    }

    override fun onCallEnded(fromUserId: String) {
        // No-op for chat viewmodel
    }
    
    override fun onIceCandidateReceived(fromUserId: String, candidate: JsonObject) {
        // No-op for chat viewmodel
    }

    override fun onIncomingCall(
        callerId: String,
        callerUsername: String,
        callerDisplayName: String,
        callerAvatarUrl: String?,
        sdp: String
    ) {
        // No-op for chat viewmodel
    }

    /**
     * Only the text is kept; the code and the client message id are not used, and each new error
     * replaces the previous one.
     */
    override fun onChatError(code: String, message: String, clientMessageId: String?) {
        _chatErrorMessage.value = message
    }
}
