package com.valvavo.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only the signed-in user is stored here, so a new row is the current user unless told otherwise.
 */
@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey val id: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val publicKey: String? = null,
    val recoveryKeyHash: String? = null,
    val isOnline: Boolean = false,
    val isCurrentUser: Boolean = true
)
