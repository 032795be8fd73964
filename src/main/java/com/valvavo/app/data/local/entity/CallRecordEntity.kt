/*
 * Room row for one call in call_records, keyed by id. The timestamp defaults to creation time in
 * epoch millis and is the column CallDao sorts on, while durationSeconds defaults to 0.
 */
package com.valvavo.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "call_records")
data class CallRecordEntity(
    @PrimaryKey val id: String,
    val contactUserId: String,
    val contactDisplayName: String,
    val contactUsername: String,
    val contactAvatarUrl: String?,    // URL do avatar
    
    val isOutgoing: Boolean,
    val status: String,
    val durationSeconds: Int = 0,
    val timestamp: Long = System.currentTimeMillis()
)
