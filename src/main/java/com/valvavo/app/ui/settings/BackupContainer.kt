/*
 * Bundles conversation, message and contact entities into one backup snapshot with a format
 * version.
 */
package com.valvavo.app.ui.settings

import com.valvavo.app.data.local.entity.ContactEntity
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.data.local.entity.MessageEntity

data class BackupContainer(
    val version: Int = 1,
    val exportedAt: Long = System.currentTimeMillis(),
    val conversations: List<ConversationEntity>,
    val messages: List<MessageEntity>,
    val contacts: List<ContactEntity>,
    val checksum: String = ""
)
