package com.valvavo.app.service

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.notification.ValvaVoNotificationManager
import com.valvavo.app.ui.call.CallViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ValvaVoFirebaseService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "ValvaVoFCM"

        /**
         * Função estática para atualizar/consultar o Token FCM do aparelho
         * e sincronizar com o backend em background se estiver logado.
         */
        fun syncToken(context: Context) {
            // Only synchronous failures land in this catch. A failed token task just returns in
            // the listener.
            try {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (!task.isSuccessful || task.result == null) return@addOnCompleteListener
                    val token = task.result!!
                    val prefs = ValvaVoApp.instance.preferencesManager
                    // The token is stored even when logged out, so it is available once the user
                    // logs in.
                    prefs.fcmToken = token
                    if (prefs.isLoggedIn) {
                        // Registration runs off the main thread. Failures are only logged and are
                        // retried on the next sync or onNewToken.
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                val api = ValvaVoApp.instance.apiService
                                api.registerFcmToken(mapOf(
                                    "token" to token,
                                    "deviceName" to Build.MODEL,
                                    "versionCode" to "24",
                                    "versionName" to "1.1.14"
                                ))
                                Log.d(TAG, "Token FCM sincronizado com sucesso no arranque do app.")
                            } catch (e: Exception) {
                                Log.e(TAG, "Erro ao sincronizar token FCM no arranque", e)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao consultar token FCM", e)
            }
        }
    }

    /**
     * Chamado pelo Firebase quando o token de registro é gerado ou renovado.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "Novo token FCM gerado")

        val prefs = ValvaVoApp.instance.preferencesManager
        prefs.fcmToken = token

        if (prefs.isLoggedIn) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val api = ValvaVoApp.instance.apiService
                    api.registerFcmToken(mapOf(
                        "token" to token,
                        "deviceName" to Build.MODEL,
                        "versionCode" to "24",
                        "versionName" to "1.1.14"
                    ))
                    Log.d(TAG, "Token FCM sincronizado com o servidor com sucesso.")
                } catch (e: Exception) {
                    Log.e(TAG, "Falha ao enviar token FCM para o servidor", e)
                }
            }
        }
    }

    /**
     * Chamado pelo Firebase imediatamente ao receber notificações Data-Only de alta prioridade.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Adquire WakeLock rápido para acordar a CPU e CPU não colocar o apk em sleep
        val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
        val wakeLock = powerManager?.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "ValvaVo:PushWakeLock"
        )
        wakeLock?.apply {
            // With reference counting off, a single release() frees the lock however often it was
            // acquired.
            setReferenceCounted(false)
            // The lock times out after 10 s on its own, so a stuck handler cannot keep the CPU
            // awake.
            acquire(10000L) // 10 segundos limite de segurança
        }

        try {
            val data = remoteMessage.data
            if (data.isEmpty()) {
                Log.d(TAG, "FCM recebido sem payload de dados.")
                return
            }

            Log.d(TAG, "FCM High-Priority Data recebido: $data")
            // A payload without "type" is handled as a new message.
            val type = data["type"] ?: "new_message"

            if (type == "new_message") {
                handleNewMessage(data)
            } else if (type == "incoming_call") {
                handleIncomingCall(data)
            } else {
                Log.d(TAG, "Tipo de evento FCM desconhecido: $type")
            }
        } finally {
            // Libera o WakeLock rápido para poupar bateria
            try {
                // The timeout may already have released the lock, so it is checked before
                // releasing. Any error here is swallowed so it cannot escape the finally block.
                if (wakeLock?.isHeld == true) {
                    wakeLock.release()
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Processa o recebimento rápido de uma nova mensagem:
     * - Salva a mensagem no Room local instantaneamente
     * - Atualiza a listagem e preview de conversa
     * - Despacha a Notificação Nativa limpa/direta
     */
    private fun handleNewMessage(data: Map<String, String>) {
        // Without messageId, conversationId or senderId the push is dropped silently, with no Room
        // write and no notification.
        val messageId = data["messageId"] ?: return
        val conversationId = data["conversationId"] ?: return
        val senderId = data["senderId"] ?: return
        val senderNameFromPayload = data["senderName"] ?: "ValvaVo"
        var displayNameForNotification = senderNameFromPayload

        val content = data["content"] ?: ""
        val messageType = data["messageType"] ?: "text"
        val createdAtStr = data["createdAt"]
        // createdAt must be epoch millis as a decimal string, e.g. "1700000000000". A missing or
        // non-numeric value falls back to the arrival time.
        val timestamp = createdAtStr?.toLongOrNull() ?: System.currentTimeMillis()

        val prefs = ValvaVoApp.instance.preferencesManager

        // Ignora mensagens enviadas pelo próprio usuário
        if (prefs.currentUserId != null && prefs.currentUserId == senderId) {
            return
        }

        // Blocks the Firebase worker thread until the Room writes and the ACK finish. That way the
        // notification below uses the resolved name, and the wake lock is released only after that
        // work is done.
        runBlocking(Dispatchers.IO) {
            try {
                val db = ValvaVoApp.instance.database
                
                // Resolve Display Name de forma local instantânea e correta
                val customName = prefs.getContactCustomName(senderId)
                val entityFromContacts = db.contactDao().getContactByUserId(senderId)
                // Blank contact names are treated as absent so the next source is tried.
                val dbContactName = entityFromContacts?.displayName.takeIf { !it.isNullOrBlank() }
                val existingConvEntity = db.conversationDao().getConversationById(conversationId)
                // A stored name that equals the sender id or starts with "ID " is a placeholder
                // and is ignored.
                val dbConvName = existingConvEntity?.otherDisplayName.takeIf { 
                    !it.isNullOrBlank() && it != senderId && !it.startsWith("ID ") 
                }

                // Priority is custom name, then contact, then conversation, then payload name,
                // then "Contato".
                val resolvedDisplayName = customName
                    ?: dbContactName
                    ?: dbConvName
                    ?: senderNameFromPayload.takeIf { it.isNotBlank() && it != senderId && !it.startsWith("ID ") }
                    ?: "Contato"
                
                displayNameForNotification = resolvedDisplayName

                // Deduplicação
                val existing = db.messageDao().getMessageById(messageId)
                // A repeated push for the same messageId writes nothing. It still sends the ACK
                // and shows the notification.
                if (existing == null) {
                    // With the conversation on screen, the message is stored as read and unread
                    // stays at zero.
                    val isChatOpen = conversationId == ValvaVoNotificationManager.activeConversationId
                    
                    // 1. Salva a mensagem recebida localmente
                    val msgEntity = MessageEntity(
                        id = messageId,
                        conversationId = conversationId,
                        senderId = senderId,
                        content = content,
                        status = if (isChatOpen) "read" else "delivered",
                        messageType = messageType,
                        createdAt = timestamp
                    )
                    db.messageDao().insertOrUpdate(msgEntity)

                    // 2. Atualiza a conversa local
                    if (existingConvEntity == null) {
                        val newConv = ConversationEntity(
                            id = conversationId,
                            otherUserId = senderId,
                            otherUsername = senderNameFromPayload, // Fallback original
                            otherDisplayName = resolvedDisplayName,
                            lastMessageContent = content,
                            lastMessageAt = timestamp,
                            unreadCount = if (isChatOpen) 0 else 1
                        )
                        db.conversationDao().insertOrUpdate(newConv)
                    } else {
                        // Updating the conversation comes after the message insert, so the unread
                        // recount below sees the new row.
                        db.conversationDao().updateLastMessage(conversationId, content, timestamp)
                        if (isChatOpen) {
                            db.conversationDao().clearUnreadCount(conversationId)
                        } else {
                            // Recalcula as não lidas
                            db.conversationDao().recalculateUnreadCount(conversationId)
                        }
                        // Atualiza o display name se necessário
                        if (existingConvEntity.otherDisplayName.isBlank() || existingConvEntity.otherDisplayName == senderId || existingConvEntity.otherDisplayName.startsWith("ID ")) {
                            // Relida agora: a cópia lida acima ainda tem a prévia e as não lidas antigas
                            db.conversationDao().getConversationById(conversationId)?.let { db.conversationDao().insertOrUpdate(it.copy(otherDisplayName = resolvedDisplayName)) }
                        }
                    }
                }

                // 3. 🔥 Confiabilidade: Enviar ACK de entrega via HTTP ao servidor!
                if (prefs.isLoggedIn) {
                    try {
                        val api = ValvaVoApp.instance.apiService
                        api.markMessageDelivered(messageId)
                        Log.d(TAG, "ACK de entrega enviado ao servidor para mensagem: $messageId")
                    } catch (e: Exception) {
                        Log.w(TAG, "Falha ao enviar ACK de entrega (offline)", e)
                    }
                }

            } catch (e: Exception) {
                // If a Room step fails before the name is resolved, the notification still goes
                // out using the payload name.
                Log.e(TAG, "Erro ao salvar mensagem FCM no Room", e)
            }
        }

        // Despacha a notificação nativa discreta
        ValvaVoNotificationManager.showMessageNotification(
            context = applicationContext,
            conversationId = conversationId,
            senderName = displayNameForNotification,
            content = content,
            messageId = messageId,
            messageType = messageType
        )
    }

    /**
     * Processa o recebimento de uma chamada VoIP:
     * - Dispara a Notification de IncomingCall de prioridade máxima
     * - Envia notificação ACK direta ao backend informando que o celular do cliente está tocando
     * - Garante conexão ativa com o servidor
     */
    private fun handleIncomingCall(data: Map<String, String>) {
        val callerId = data["callerId"] ?: return
        val callerUsernameFromPayload = data["callerUsername"] ?: "Usuário"
        // The display name falls back to the username, and the username falls back to "Usuário".
        val callerDisplayNameFromPayload = data["callerDisplayName"] ?: callerUsernameFromPayload
        val prefs = ValvaVoApp.instance.preferencesManager

        // 1. Resolver nome do chamador de forma otimista e rápida
        val customName = prefs.getContactCustomName(callerId)
        // This synchronous DAO call runs on the FCM thread. Any failure just means no contact
        // name.
        val dbContactName = try {
            ValvaVoApp.instance.database.contactDao().getContactByUserIdBlocking(callerId)?.displayName.takeIf { !it.isNullOrBlank() }
        } catch (e: Exception) { null }

        // The placeholder rules match those in handleNewMessage. The last fallback is the
        // username, not a fixed word.
        val resolvedCallerName = customName
            ?: dbContactName
            ?: callerDisplayNameFromPayload.takeIf { it.isNotBlank() && it != callerId && !it.startsWith("ID ") }
            ?: callerUsernameFromPayload

        val sdpOffer = data["sdp"]

        // Dispara notificação nativa heads-up de Incoming Call
        ValvaVoNotificationManager.showIncomingCallNotification(
            context = applicationContext,
            callerId = callerId,
            callerDisplayName = resolvedCallerName,
            callerUsername = callerUsernameFromPayload,
            sdp = sdpOffer
        )

        // 🔥 Se houver uma instância ativa do CallViewModel, prepara a UI instantaneamente!
        val vm = CallViewModel.activeInstance
        // The call UI is prepared only when a CallViewModel instance already exists. Otherwise
        // only the notification announces the call.
        if (vm != null) {
            vm.prepareIncomingCall(
                callerId = callerId,
                callerDisplayName = resolvedCallerName,
                callerUsername = callerUsernameFromPayload,
                sdp = sdpOffer
            )
        }

        // 2. Avisa o backend que o celular do destinatário ESTÁ FISICAMENTE TOCANDO Push FCM recebido!
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = ValvaVoApp.instance.apiService
                api.notifyCallRinging(mapOf(
                    "callerId" to callerId,
                    "calleeId" to (prefs.currentUserId ?: "")
                ))
                Log.d(TAG, "Notificado servidor: chamada tocando fisicamente (Chamando...) para $callerId")
            } catch (e: Exception) {
                Log.e(TAG, "Falha ao enviar ACK de ringing via HTTP", e)
            }
        }

        // 3. Inicia/verifica a conexão com o servidor imediatamente
        if (prefs.isLoggedIn) {
            ValvaVoApp.instance.connectionManager.connect()
        }
    }
}
