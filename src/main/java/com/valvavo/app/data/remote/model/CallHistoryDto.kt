package com.valvavo.app.data.remote.model

// Call Models
data class CallHistoryDto(
    val id: String,
    val callerId: String,
    val calleeId: String,
    val isOutgoing: Boolean,
    val status: String,
    val startedAt: String,
    val endedAt: String? = null,
    val durationSeconds: Int = 0,
    val contact: UserDto
)
