/*
 * Fields for sending a message: conversationId and content are required, messageType defaults to
 * "text", and the rest default to null.
 */
package com.valvavo.app.data.remote.model

data class SendMessageRequest(
    val conversationId: String,
    val content: String,
    val iv: String? = null,
    val messageType: String = "text",
    val replyToId: String? = null,
    val clientMessageId: String? = null,
    val targetUserId: String? = null
)
