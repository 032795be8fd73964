/*
 * Fills in a newly created conversation with the sender's server profile. It fetches the profile
 * by sender id, picks a display name, and writes the username, avatar and public key into the
 * stored conversation. Any exception, including a network error, is logged and leaves the
 * conversation unchanged.
 */
package com.valvavo.app.data.remote

import android.util.Log
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.data.local.entity.MessageEntity

internal suspend fun ConnectionManager.syncNewConversation(app: ValvaVoApp, processedMessage: MessageEntity, db: AppDatabase, newConv: ConversationEntity) {
    try {
        val response = app.apiClient.apiService.getUserProfile(processedMessage.senderId)
        // An unsuccessful response or an empty body skips the update without logging anything.
        if (response.isSuccessful && response.body() != null) {
            val profile = response.body()!!
            var localNick = app.preferencesManager.getContactCustomName(processedMessage.senderId)
            val localContact = db.contactDao().getContactByUserId(processedMessage.senderId)?.displayName?.takeIf { it.isNotBlank() }
            // Name priority: custom nickname, saved contact name, meaningful profile name, username
            if (localNick == null) localNick = localContact ?: profile.displayName?.takeIf { it.isNotBlank() && it != processedMessage.senderId && !it.startsWith("ID ") } ?: profile.username
            // Relida: mensagens chegadas durante a consulta já mudaram a prévia e as não lidas
            db.conversationDao().insertOrUpdate((db.conversationDao().getConversationById(newConv.id) ?: newConv).copy(otherUsername = profile.username, otherDisplayName = localNick, otherAvatarUrl = profile.avatarUrl, otherPublicKey = profile.publicKey))
        }
    } catch (e: Exception) { Log.w(TAG, "Falha ao obter perfil do remetente", e) }
}
