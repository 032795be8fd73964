/*
 * Describes a contact matched to a user account; id, username and displayName are required, and
 * bio defaults to an empty string rather than null.
 */
package com.valvavo.app.data.remote.model

data class MatchedContactDto(
    val contactUserId: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val publicKey: String? = null,
    val bio: String = "",
    val phoneNumber: String? = null,
    val matchedPhone: String? = null
)
