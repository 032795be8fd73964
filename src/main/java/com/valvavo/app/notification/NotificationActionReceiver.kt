/*
 * Handles taps on notification buttons: declining an incoming call, sending an inline text reply,
 * and starting or stopping playback of a voice message. onReceive reads the action and the
 * conversation extras, then dispatches to a handler. Database and network work runs on a shared IO
 * coroutine scope, and goAsync keeps the broadcast alive until each finally block calls finish. A
 * reply is stored locally as "sending" before it is transmitted. Audio is not played here: the
 * handler finds a file for the message and forwards its path to the background service, and if
 * that fails it redraws the notification in its non-playing state.
 */
package com.valvavo.app.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.data.remote.model.SendMessageRequest
import com.valvavo.app.service.ValvaVoBackgroundService
import com.valvavo.app.ui.call.CallViewModel
import com.valvavo.app.util.MediaFileManager
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * BroadcastReceiver que processa ações dos botões de notificação:
 * - Responder mensagem inline (RemoteInput)
 * - Ouvir/Parar áudio de mensagem de voz
 */
class NotificationActionReceiver : BroadcastReceiver() {

    /**
     * Action strings and extra keys shared with the code that builds the notification
     * PendingIntents; the values must match on both sides.
     */
    companion object {
        private const val TAG = "NotifActionReceiver"

        const val ACTION_REPLY = "com.valvavo.app.ACTION_NOTIFICATION_REPLY"
        const val ACTION_PLAY_AUDIO = "com.valvavo.app.ACTION_PLAY_AUDIO"
        const val ACTION_STOP_AUDIO = "com.valvavo.app.ACTION_STOP_AUDIO"

        const val KEY_TEXT_REPLY = "key_text_reply"
        const val EXTRA_CONVERSATION_ID = "extra_conversation_id"
        const val EXTRA_SENDER_NAME = "extra_sender_name"
        const val EXTRA_MESSAGE_ID = "extra_message_id"

        // MediaPlayer estático e ID da mensagem em reprodução
        private var activeMediaPlayer: MediaPlayer? = null
        /**
         * Process-wide state held in the companion, so it outlives any single receiver instance;
         * stopAudioPlayback clears both fields together.
         */
        private var currentPlayingMessageId: String? = null

        // Scope independente de Activity/ViewModel para operações de background de notificações
        private val receiverScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        // Para e libera o player ativo
        fun stopAudioPlayback() {
            // Any exception from stop or release is swallowed, so both fields below are still
            // reset to null whatever state the player was in.
            try {
                activeMediaPlayer?.stop()
                activeMediaPlayer?.release()
            } catch (_: Exception) {}
            activeMediaPlayer = null
            currentPlayingMessageId = null
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents without an action are ignored.
        val action = intent.action ?: return

        // Ação rápida para recusar chamada diretamente pelo tray de notificação
        if (action == "com.valvavo.app.ACTION_REJECT_CALL") {
            // The caller id is only used when no call view model is alive; if it is null or blank
            // in that case, nothing happens beyond cancelling the notification.
            val callerId = intent.getStringExtra("callerId")
            // The call notification is cancelled first, so the tray clears whether or not the
            // rejection reaches the server.
            ValvaVoNotificationManager.cancelCallNotification(context)
            
            // When a call view model instance exists, it handles the rejection and the receiver
            // does nothing more.
            val callVM = CallViewModel.activeInstance
            if (callVM != null) {
                callVM.rejectIncomingCall()
            } else if (!callerId.isNullOrBlank()) {
                // goAsync lets the coroutine outlive onReceive; the outer finally makes sure
                // finish is called once the work ends.
                val pendingResult = goAsync()
                receiverScope.launch {
                    try {
                        // The reject is sent both over the live client connection and through the
                        // HTTP API; each attempt has its own catch, so a failure in the first does
                        // not skip the second.
                        try {
                            ValvaVoApp.instance.connectionManager.client.sendCallReject(callerId, "Chamada recusada")
                        } catch (_: Exception) {}
                        
                        try {
                            val preferencesManager = ValvaVoApp.instance.preferencesManager
                            val myUserId = preferencesManager.currentUserId ?: ""
                            val api = ValvaVoApp.instance.apiClient.apiService
                            api.rejectCall(mapOf(
                                "callerId" to callerId,
                                "calleeId" to myUserId,
                                "reason" to "Chamada recusada"
                            ))
                        } catch (_: Exception) {}
                    } finally {
                        try {
                            pendingResult.finish()
                        } catch (_: Exception) {}
                    }
                }
            }
            // Returning here keeps reject intents out of the conversation-based dispatch below.
            return
        }

        // Every remaining action needs a conversation id, and the broadcast is dropped without
        // one; the sender name falls back to a fixed title.
        val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID) ?: return
        val senderName = intent.getStringExtra(EXTRA_SENDER_NAME) ?: "ValvaVo"
        val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID)

        when (action) {
            ACTION_REPLY -> handleDirectReply(context, intent, conversationId, senderName)
            ACTION_PLAY_AUDIO -> {
                // A play request without a message id is ignored, while the stop action accepts a
                // missing id.
                if (messageId != null) handlePlayAudio(context, conversationId, senderName, messageId)
            }
            ACTION_STOP_AUDIO -> handleStopAudio(context, conversationId, senderName, messageId)
        }
    }

    private fun handleDirectReply(
        context: Context,
        intent: Intent,
        conversationId: String,
        senderName: String
    ) {
        // The RemoteInput results are null when the intent did not come from an inline reply
        // field; null or whitespace-only text returns before goAsync, so no background work
        // starts.
        val remoteInput = RemoteInput.getResultsFromIntent(intent)
        val replyText = remoteInput?.getCharSequence(KEY_TEXT_REPLY)?.toString()?.trim()

        if (replyText.isNullOrBlank()) return

        val pendingResult = goAsync()
        receiverScope.launch {
            try {
                // 1) Salva a mensagem no banco e envia via Socket/API
                val app = ValvaVoApp.instance
                val db = app.database
                // return@launch still runs the finally block, so finish is called even when no
                // user id is stored.
                val currentUserId = app.preferencesManager.currentUserId ?: return@launch

                // Busca o conversation para descobrir o otherUserId
                val conv = db.conversationDao().getConversationById(conversationId)
                // otherUserId is null when the conversation row is missing, and it is passed on as
                // the target user anyway.
                val otherUserId = conv?.otherUserId

                // Cria mensagem local otimista
                val msgId = UUID.randomUUID().toString()
                val now = System.currentTimeMillis()
                // The row is inserted as "sending" with isSent true before any network call, so
                // the reply appears in the chat at once; the conversation preview gets the same
                // timestamp.
                db.messageDao().insertOrUpdate(
                    MessageEntity(
                        msgId,
                        conversationId,
                        currentUserId,
                        replyText,
                        null,
                        "text",
                        null,
                        status = "sending",
                        isSent = true,
                        createdAt = now
                    )
                )
                db.conversationDao().updateLastMessage(conversationId, replyText, now)

                // Envia via Socket com clientMessageId
                val sentViaSocket = app.connectionManager.client.sendChatMessage(
                    conversationId,
                    replyText,
                    null,
                    "text",
                    null,
                    msgId,
                    otherUserId
                )

                // When the socket reports success, the status stays "sending" here; only the HTTP
                // fallback writes "sent" or "failed" itself.
                if (!sentViaSocket) {
                    // Fallback HTTP
                    try {
                        val response = app.apiClient.apiService.sendMessage(
                            SendMessageRequest(
                                conversationId,
                                replyText,
                                null,
                                "text",
                                clientMessageId = msgId,
                                targetUserId = otherUserId
                            )
                        )
                        // A non-successful response and a thrown exception both mark the row
                        // "failed".
                        if (response.isSuccessful) {
                            db.messageDao().updateStatus(msgId, "sent")
                        } else {
                            db.messageDao().updateStatus(msgId, "failed")
                        }
                    } catch (_: Exception) {
                        db.messageDao().updateStatus(msgId, "failed")
                    }
                }

                // 2) Atualiza a notificação para remover o campo de resposta
                withContext(Dispatchers.Main) {
                    // Posted under conversationId.hashCode(), so it replaces any notification
                    // shown under that id and removes the reply field; the confirmation dismisses
                    // itself after 3000 ms or when tapped.
                    val confirmNotif = NotificationCompat.Builder(context, "valvavo_messages")
                        .setSmallIcon(com.valvavo.app.R.mipmap.ic_launcher)
                        .setContentTitle(senderName)
                        .setContentText("Você: $replyText ✓")
                        .setAutoCancel(true)
                        .setTimeoutAfter(3000)
                        .build()

                    NotificationManagerCompat.from(context)
                        .notify(conversationId.hashCode(), confirmNotif)
                }
            } catch (e: Exception) {
                // Any failure in the reply path is only logged; the optimistic row keeps whatever
                // status it had reached.
                Log.e(TAG, "Erro ao responder mensagem via notificação", e)
            } finally {
                pendingResult.finish()
            }
        }
    }

    private fun handlePlayAudio(
        context: Context,
        conversationId: String,
        senderName: String,
        messageId: String
    ) {
        val pendingResult = goAsync()
        receiverScope.launch {
            try {
                val app = ValvaVoApp.instance
                val db = app.database

                // Busca a mensagem no banco para obter o conteúdo do áudio
                val msg = db.messageDao().getMessageById(messageId)
                // A missing message and an unresolved file both restore the play button instead of
                // leaving the notification showing playback.
                if (msg == null) {
                    resetAudioNotification(context, conversationId, senderName, messageId)
                    return@launch
                }

                // Tenta obter o caminho do arquivo de áudio localmente para enviar ao serviço
                val audioFile = getOrCreateAudioFile(context, messageId, msg.content)
                if (audioFile == null || !audioFile.exists()) {
                    resetAudioNotification(context, conversationId, senderName, messageId)
                    return@launch
                }

                // Repassar para o Service reproduzir o áudio
                val serviceIntent = Intent(context, ValvaVoBackgroundService::class.java).apply {
                    // The service reads these literal extra keys; the first three have the same
                    // values as the companion constants.
                    action = "com.valvavo.app.ACTION_BG_PLAY_AUDIO"
                    putExtra("extra_conversation_id", conversationId)
                    putExtra("extra_sender_name", senderName)
                    putExtra("extra_message_id", messageId)
                    putExtra("extra_audio_path", audioFile.absolutePath)
                }
                // If startService throws, the catch below logs the error and restores the play
                // button.
                context.startService(serviceIntent)
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao repassar áudio para ValvaVoBackgroundService", e)
                resetAudioNotification(context, conversationId, senderName, messageId)
            } finally {
                pendingResult.finish()
            }
        }
    }

    private fun handleStopAudio(
        context: Context,
        conversationId: String,
        senderName: String,
        messageId: String?
    ) {
        // Repassar para o Service parar o áudio
        val serviceIntent = Intent(context, ValvaVoBackgroundService::class.java).apply {
            action = "com.valvavo.app.ACTION_BG_STOP_AUDIO"
            putExtra("extra_conversation_id", conversationId)
            putExtra("extra_sender_name", senderName)
            // This handler forwards the stop intent without goAsync because it does no async work;
            // a null message id is sent as an empty string.
            putExtra("extra_message_id", messageId ?: "")
        }
        context.startService(serviceIntent)
    }

    private fun resetAudioNotification(
        context: Context,
        conversationId: String,
        senderName: String,
        messageId: String
    ) {
        // Redraws the message as an audio notification with isPlayingAudio false, so the action
        // shown is play again.
        ValvaVoNotificationManager.showMessageNotification(
            context = context,
            conversationId = conversationId,
            senderName = senderName,
            content = "🎤 Mensagem de voz",
            messageId = messageId,
            messageType = "audio",
            isPlayingAudio = false
        )
    }

    /**
     * Localiza ou recria o arquivo de áudio a partir do conteúdo da mensagem.
     * Retorna `null` se não for possível localizar ou criar o arquivo.
     */
    private fun getOrCreateAudioFile(
        context: Context,
        messageId: String,
        content: String
    ): File? {
        // 1) Caminho local
        if (MediaFileManager.isLocalFilePath(content)) {
            // Lookup order is resolved local path, raw path, cache file, media directory scan,
            // then base64 decode; each candidate must exist and be non-empty, so zero-byte files
            // are skipped.
            val localFile = MediaFileManager.getLocalFile(content)
            if (localFile != null && localFile.exists() && localFile.length() > 0) {
                return localFile
            }
            // Tenta o caminho bruto (path absoluto)
            val rawFile = File(content)
            // The content itself is tried as a path when the manager's resolution finds nothing
            // usable.
            if (rawFile.exists() && rawFile.length() > 0) {
                return rawFile
            }
        }

        // 2) Arquivo na pasta de cache
        val cacheFile = File(context.cacheDir, "audio_msg_${messageId}.m4a")
        // The cache name comes from the message id, e.g. id "abc" gives audio_msg_abc.m4a in
        // cacheDir; step 4 writes to this same file, so a later tap finds it here.
        if (cacheFile.exists() && cacheFile.length() > 0) return cacheFile

        // 3) Busca por messageId no diretório de mídia do app
        try {
            val dir = MediaFileManager.getMediaDir(context)
            // Any file whose name contains the id as a substring matches; listFiles returns null
            // for an unreadable directory, which gives no match.
            val found = dir.listFiles { _, name -> name.contains(messageId) }
                ?.firstOrNull { it.exists() && it.length() > 0 }
            if (found != null) return found
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao buscar áudio no diretório de mídia: ${e.message}")
        }

        // 4) Decodifica base64 salvo no content
        if (content.isNotBlank() && !content.startsWith("/")) {
            return try {
                // Only the text after the first comma is kept, e.g. "data:audio/mp4;base64,AAAA"
                // becomes "AAAA"; content starting with "/" is treated as a path and never
                // decoded.
                val base64 = if (content.contains(",")) content.substringAfter(",") else content
                // Base64.decode throws IllegalArgumentException on malformed input; the catch
                // below turns that into a null result.
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                if (bytes != null && bytes.isNotEmpty()) {
                    // The decoded bytes overwrite the cache file; an empty decode writes nothing
                    // and returns null.
                    cacheFile.outputStream().use { it.write(bytes) }
                    cacheFile
                } else null
            } catch (e: Exception) {
                Log.e(TAG, "Falha ao decodificar áudio base64 para mensagem $messageId", e)
                null
            }
        }

        // Reached when the content is blank or starts with "/" and no earlier step found a file.
        return null
    }
}
