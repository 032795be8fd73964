/*
 * Carries a contact's two ids and profile fields; only avatarUrl and publicKey are nullable.
 */
package com.valvavo.app.data.remote.model

data class ContactDto(
    val id: String,
    val contactUserId: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val publicKey: String? = null,
    val bio: String = "",
)
