/*
 * Room row for a contact in contacts, keyed by id while lookups use contactUserId. addedAt
 * defaults to creation time in millis and bio defaults to empty.
 */
package com.valvavo.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey
    val id: String,

    val contactUserId: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String?,
    val publicKey: String?,
    val bio: String = "",
    val addedAt: Long = System.currentTimeMillis(),
    val customName: String? = null
)
