/*
 * Builds a conversation entity from a server conversation id and the target user's details, then
 * upserts it through the conversation DAO.
 */
package com.valvavo.app.ui.contacts

import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.data.remote.model.ConversationDto

/**
 * The two null arguments leave those entity fields unset, and the last argument stamps the current
 * time in milliseconds.
 */
suspend fun insertConversation(
    db: AppDatabase,
    conv: ConversationDto,
    targetUserId: String,
    targetUsername: String,
    targetDisplayName: String,
    avatarUrl: String?
) = db.conversationDao()
    .insertOrUpdate(
        ConversationEntity(conv.conversationId, targetUserId, targetUsername, targetDisplayName, avatarUrl, null, null, System.currentTimeMillis())
    )
