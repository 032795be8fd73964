/*
 * Sign-up fields: the chosen username, the password and the display name.
 */
package com.valvavo.app.data.remote.model

data class RegisterRequest(
    val username: String,
    val password: String,
    val displayName: String
)
