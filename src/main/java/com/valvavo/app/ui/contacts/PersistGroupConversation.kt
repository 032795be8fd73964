package com.valvavo.app.ui.contacts

import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.data.remote.model.ConversationDto

/**
 * Guarda o grupo recém-criado no banco local, como a lista de conversas o guarda: sem outro
 * usuário, o id da conversa ocupa otherUserId e o título o nome. Sem título na resposta, vale o
 * título digitado.
 */
internal suspend fun persistGroupConversation(db: AppDatabase, dto: ConversationDto, originalTitle: String) {
    val title = dto.title?.takeIf { it.isNotBlank() } ?: originalTitle
    db.conversationDao().insertOrUpdate(
        ConversationEntity(
            id = dto.conversationId,
            otherUserId = dto.conversationId,
            otherUsername = title,
            otherDisplayName = title,
            otherAvatarUrl = dto.avatarUrl,
            lastMessageAt = System.currentTimeMillis(),
            isGroup = true,
            groupTitle = title,
            groupAvatarUrl = dto.avatarUrl,
            adminOnlyMessage = dto.adminOnlyMessage ?: false,
            adminOnlyEditInfo = dto.adminOnlyEditInfo ?: false,
            adminOnlyAddMembers = dto.adminOnlyAddMembers ?: false
        )
    )
}
