package com.valvavo.app.data.remote

import android.util.Log
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.util.MediaFileManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update

internal suspend fun ConnectionManager.handleIncomingMessage(
        coroutineScope: CoroutineScope,
        message: MessageEntity
    ) {

        val app = ValvaVoApp.instance
        val messageDao = app.database.messageDao()

        // 1. Deduplicação: se a mensagem já existe, apenas ignoramos,
        // sem tocar o status local.
        val existing = messageDao.getMessageById(message.id)
        if (existing != null) {
            Log.d(TAG, "Mensagem ${message.id} já recebida anteriormente. Ignorando duplicata.")
            return
        }

        val isActiveChat = _activeConversationId.value == message.conversationId

        // 2. Normaliza o tipo da mensagem a partir do tipo declarado ou do conteúdo
        val normalizedType = when {
            message.messageType == "sticker" -> "sticker"
            message.messageType == "image" || message.content.startsWith("data:image") -> "image"
            message.messageType == "video" || message.content.startsWith("data:video") -> "video"
            message.messageType == "file" || message.content.startsWith("data:application") -> "file"
            message.messageType == "audio" || message.content.startsWith("data:audio") || message.content.contains("base64,") -> "audio"
            else -> message.messageType
        }

        var cleanedMessage = message.copy(messageType = normalizedType)

        // Extração de mídia: guarda no banco apenas o caminho do arquivo local em vez do conteúdo gigante
        if ((normalizedType in listOf("image", "video", "file", "audio", "sticker", "video_note", "view_once_image", "view_once_video") || message.content.startsWith("data:") || message.content.length > 50000) && !MediaFileManager.isLocalFilePath(message.content)) {
            val extension = when (normalizedType) {
                "image" -> "jpg"
                "audio" -> "m4a"
                "video" -> "mp4"
                "sticker" -> "png"
                else -> message.iv?.split("|")?.firstOrNull()?.substringAfterLast(".", "bin") ?: "bin"
            }
            val fileName = "received_${message.id}.$extension"
            val localFile = com.valvavo.app.util.MediaFileManager.saveBase64ToLocalFile(context, message.content, fileName)
            if (localFile != null) {
                cleanedMessage = cleanedMessage.copy(content = localFile.absolutePath)
            } else if (message.content.length > 250000) {
                // Não foi possível salvar e o conteúdo é muito grande: substitui por um marcador
                cleanedMessage = cleanedMessage.copy(content = "[Arquivo transferido]")
            }
        }

        val finalMessage = cleanedMessage

        val previewText = when (normalizedType) {
            "sticker" -> "📑 Figurinha"
            "image" -> "📷 Foto"
            "video" -> "🎥 Vídeo"
            "audio" -> "🎤 Mensagem de voz"
            "file" -> "📄 Documento/Arquivo"
            else -> finalMessage.content
        }

        // 3. Resolve a conversa existente ou PRÉ-CRIA A CASCA antes de inserir a mensagem
        val conversationDao = app.database.conversationDao()
        val conversation = conversationDao.getConversationById(finalMessage.conversationId)
        val initialConversation: ConversationEntity = if (conversation != null) {
            conversation
        } else {
            // Cria uma conversa provisória e insere no banco
            val newConv = ConversationEntity(
                id = finalMessage.conversationId,
                otherUserId = finalMessage.senderId,
                otherDisplayName = "Contato",
                otherUsername = "Contato",
                otherAvatarUrl = null,
                otherStatusMessage = null,
                lastMessageContent = previewText,
                lastMessageAt = finalMessage.createdAt,
                unreadCount = if (isActiveChat) 0 else 1
            )
            conversationDao.insertOrUpdate(newConv)
            
            // Sincroniza a nova conversa em uma coroutine separada
            coroutineScope.launch {
                syncNewConversation(
                    app = app,
                    processedMessage = finalMessage,
                    db = app.database,
                    newConv = newConv
                )
            }
            newConv
        }

        // 4. Insere a mensagem no banco de dados
        val prefs = app.preferencesManager
        val readReceiptsEnabled = prefs.readReceiptsEnabled

        if (!isActiveChat) {
            val deliveredMsg = finalMessage.copy(status = "delivered")
            messageDao.insertOrUpdate(deliveredMsg)
            conversationDao.recalculateUnreadCount(finalMessage.conversationId)
            conversationDao.updateLastMessage(finalMessage.conversationId, previewText, finalMessage.createdAt)
            
            // Confirma "delivered" ao servidor
            webSocketClient.sendReceipt(finalMessage.id, "delivered")

            // Notifica o usuário com o nome do contato e uma prévia da mensagem
            val customName = prefs.getContactCustomName(finalMessage.senderId)
            val localContact = app.database.contactDao().getContactByUserId(finalMessage.senderId)
            val contactNickname = localContact?.displayName?.takeIf { it.isNotBlank() }
            
            val rawSenderDisplayName = initialConversation.otherDisplayName
            val senderDisplayName = if (rawSenderDisplayName.isBlank() || rawSenderDisplayName == finalMessage.senderId || rawSenderDisplayName.startsWith("ID ")) null else rawSenderDisplayName
            
            val finalContactName = customName ?: contactNickname ?: senderDisplayName ?: if (rawSenderDisplayName.isBlank()) initialConversation.otherUsername.ifBlank { "ValvaVo" } else rawSenderDisplayName
            // Own messages sent from another device raise no notification
            if (!finalMessage.isSent) com.valvavo.app.notification.ValvaVoNotificationManager.showMessageNotification(
                context = context,
                conversationId = finalMessage.conversationId,
                senderName = finalContactName,
                content = previewText,
                messageId = finalMessage.id,
                messageType = normalizedType
            )
        } else {
            // Chat ativo: salva como "read" se as confirmações de leitura estiverem ativas
            val readMsg = finalMessage.copy(status = if (readReceiptsEnabled) "read" else "delivered")
            messageDao.insertOrUpdate(readMsg)
            conversationDao.clearUnreadCount(finalMessage.conversationId)
            conversationDao.updateLastMessage(finalMessage.conversationId, previewText, finalMessage.createdAt)

            // Envia a confirmação correspondente ao servidor
            if (!readReceiptsEnabled) {
                webSocketClient.sendReceipt(finalMessage.id, "delivered")
            } else {
                webSocketClient.sendReceipt(finalMessage.id, "read")
                
                // Marca também a mensagem como lida pela API; falhas são ignoradas
                try {
                    val apiService = app.apiClient.apiService
                    apiService.markMessageRead(finalMessage.id)
                } catch (e: Exception) { }
            }
        }

        // 5. Limpa o estado de "digitando..." ou "gravando áudio..." automaticamente assim que chegar a mensagem real
        typingTimeoutJobs[finalMessage.conversationId]?.cancel()
        if (_typingStatus.value[finalMessage.conversationId] == true) {
            _typingStatus.update { it + (finalMessage.conversationId to false) }
            synchronized(listeners) {
                listeners.forEach { it.onTyping(finalMessage.conversationId, finalMessage.senderId, "", false) }
            }
        }

        recordingAudioTimeoutJobs[finalMessage.conversationId]?.cancel()
        if (_recordingAudioStatus.value[finalMessage.conversationId] == true) {
            _recordingAudioStatus.update { it + (finalMessage.conversationId to false) }
            synchronized(listeners) {
                listeners.forEach { it.onRecordingAudio(finalMessage.conversationId, finalMessage.senderId, "", false) }
            }
        }

        // 6. Marca contato como online (já que ele acabou de enviar a mensagem)
        _onlineUsers.update { it + (finalMessage.senderId to true) }

        synchronized(listeners) {
            listeners.forEach { it.onMessageReceived(finalMessage) }
        }
    }
