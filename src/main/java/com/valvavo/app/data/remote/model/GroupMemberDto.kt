package com.valvavo.app.data.remote.model

// ── Group DTOs ──
data class GroupMemberDto(
    val id: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val bio: String? = null,
    val isAdmin: Boolean = false
)
