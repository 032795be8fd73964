/*
 * Defines the callbacks through which WebSocket events such as messages, receipts, typing,
 * presence, status interactions, calls and version checks reach one implementer. Connection, core
 * message and most call callbacks are abstract and must be implemented. The rest have empty
 * default bodies, so an implementer overrides only the events it handles.
 */
package com.valvavo.app.data.remote

import com.google.gson.JsonObject
import com.valvavo.app.data.local.entity.MessageEntity

/**
 * Interface to listen to WebSocket events
 */
interface WebSocketEventsListener {

    // Connection events
    fun onConnected()
    fun onDisconnected()

    // Message events
    fun onMessageReceived(message: MessageEntity)
    /**
     * clientMessageId is nullable, so implementers must handle acks that carry no client-side id.
     */
    fun onMessageAck(messageId: String, clientMessageId: String?, status: String)
    fun onMessageReceipt(messageId: String, status: String, userId: String)

    // Typing and presence events
    fun onTyping(conversationId: String, userId: String, username: String, isTyping: Boolean, displayName: String? = null) {}
    fun onUserStatus(userId: String, isOnline: Boolean, lastSeenTimestamp: Long? = null) {}

    // Status events
    fun onStatusUpdated() {}

    // Status interactions
    fun onStatusView(statusId: String, fromUserId: String, fromUsername: String, displayName: String? = null, avatarUrl: String? = null) {}
    fun onStatusReaction(statusId: String, fromUserId: String, fromUsername: String, emoji: String, displayName: String? = null, avatarUrl: String? = null) {}

    // Conversation events
    fun onConversationRead(conversationId: String, userId: String) {}

    // Chat events
    fun onChatCleared(conversationId: String) {}

    // Message management events
    fun onMessageDeleted(messageId: String, conversationId: String) {}
    fun onMessageReaction(messageId: String, conversationId: String, userId: String, emoji: String, reactions: String?) {}

    // Call events
    fun onIncomingCall(callerId: String, callerUsername: String, callerDisplayName: String, callerAvatarUrl: String?, sdp: String)
    fun onCallRinging(fromUserId: String)
    fun onCallAnswered(calleeId: String, sdp: String)
    /**
     * The default forwards to the two-argument overload and drops startedAt, so implementers that
     * override only that overload still get answered calls.
     */
    fun onCallAnswered(calleeId: String, sdp: String, startedAt: Long) {
        onCallAnswered(calleeId, sdp)
    }
    fun onCallRejected(fromUserId: String, reason: String)
    /**
     * Unlike most other call callbacks, this one has an empty default, so an implementer may
     * ignore call ends.
     */
    fun onCallEnded(fromUserId: String) {}
    /**
     * The candidate arrives as a raw Gson JsonObject, and reading its fields is left to the
     * implementer.
     */
    fun onIceCandidateReceived(fromUserId: String, candidate: com.google.gson.JsonObject)
    fun onRecordingAudio(conversationId: String, userId: String, username: String, isRecording: Boolean, displayName: String? = null) {}

    // Error events
    fun onChatError(code: String, message: String, clientMessageId: String? = null) {}

    // Version check events
    fun onVersionStatus(
        isUpdateAvailable: Boolean,
        isMandatory: Boolean,
        latestVersion: String,
        latestVersionCode: Int,
        downloadUrl: String,
        message: String
    ) {}
}
