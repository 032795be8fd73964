package com.valvavo.app.data.remote.model

// Contact Models
data class AddContactRequest(
    val contactUserId: String,
    val nickname: String? = null
)
