/*
 * Carries login credentials; deviceName is nullable but defaults to a fixed label.
 */
package com.valvavo.app.data.remote.model

data class LoginRequest(
    val username: String,
    val password: String,
    val deviceName: String? = "Android Device"
)
