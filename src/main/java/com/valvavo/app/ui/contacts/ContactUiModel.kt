/*
 * Holds one contact's display data; only userId, displayName and username are required, the rest
 * default to null, empty or false.
 */
package com.valvavo.app.ui.contacts

data class ContactUiModel(
    val userId: String,
    val displayName: String,
    val username: String,
    val avatarUrl: String? = null,
    val bio: String = "",
    val isSelf: Boolean = false,
    val lastMessagePreview: String? = null,
)
