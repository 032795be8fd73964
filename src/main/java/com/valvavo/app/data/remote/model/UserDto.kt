package com.valvavo.app.data.remote.model

/**
 * A user profile. customName is the local nickname set on this device, never sent by the server.
 */
data class UserDto(
    val id: String,
    val username: String,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val publicKey: String? = null,
    val bio: String? = null,
    val phoneNumber: String? = null,
    val customName: String? = null
)
