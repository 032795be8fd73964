/*
 * One contact's display data; conversationId defaults to null when none is given.
 */
package com.valvavo.app.ui.settings

data class ManageContactUiItem(
    val id: String,
    val userId: String,
    val displayName: String,
    val username: String,
    val avatarUrl: String?,
    val conversationId: String? = null
)
