package com.valvavo.app.data.remote.model

/**
 * A message as the REST API returns it; createdAt is an ISO-8601 instant. receipts lists each
 * member's delivery state.
 */
data class MessageDto(
    val id: String,
    val conversationId: String,
    val senderId: String,
    val content: String,
    val iv: String? = null,
    val messageType: String = "text",
    val status: String? = null,
    val replyToId: String? = null,
    val isEdited: Boolean = false,
    val isDeleted: Boolean = false,
    val createdAt: String,
    val receipts: List<MessageReceiptDto>? = null
)

/** One member's state for a message: "delivered" or "read". */
data class MessageReceiptDto(
    val status: String,
    val userId: String? = null
)
