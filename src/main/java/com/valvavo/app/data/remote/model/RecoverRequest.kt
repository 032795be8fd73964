/*
 * Recovery data: the username, its recovery key and the new password to set.
 */
package com.valvavo.app.data.remote.model

data class RecoverRequest(
    val username: String,
    val recoveryKey: String,
    val newPassword: String
)
