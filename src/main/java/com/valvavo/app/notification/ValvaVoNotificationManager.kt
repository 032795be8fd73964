/*
 * Builds and posts the app's local notifications for chat messages, incoming and missed voice
 * calls, and virtual-number confirmation codes, and it plays the looping incoming-call ringtone.
 * initChannels should run before any post, because every builder names one of the two channel ids
 * it creates. Message notifications read mute state from preferences and the database and the open
 * conversation from the connection manager, then attach reply and audio play or stop actions as
 * broadcasts to NotificationActionReceiver. The call path shares activeRingtonePlayer with
 * playIncomingRingtone and stopIncomingRingtone, and cancelCallNotification undoes both the
 * ringtone and the fixed-id call notification. Each method catches its own exceptions, so a
 * failure leaves no notification and raises no error for the caller.
 */
package com.valvavo.app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

import com.valvavo.app.ValvaVoApp
import com.valvavo.app.MainActivity
import com.valvavo.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Because this is an object, the ringtone field is process-wide, so only one ringtone is tracked
 * at a time.
 */
object ValvaVoNotificationManager {

    /**
     * Changing an id makes initChannels create a separate channel, and the channel under the old
     * id stays registered with its user settings.
     */
    const val CHANNEL_MESSAGES = "valvavo_messages"
    const val CHANNEL_CALLS = "valvavo_calls"
    /**
     * This fixed id is used for the call notification and is also the base of its three request
     * codes (9999, 10000, 10001). As a result there is only one incoming-call notification at a
     * time, and cancelCallNotification can remove it without knowing the caller.
     */
    private const val CALL_NOTIFICATION_ID = 9999

    // Chat aberto na tela principal: lido e escrito no ConnectionManager, a única fonte
    var activeConversationId: String?
        get() = ValvaVoApp.instance.connectionManager.activeConversationId.value
        set(value) = ValvaVoApp.instance.connectionManager.setActiveConversation(value)

    // Ringtone para controlar o toque de chamada de entrada (em loop)
    private var activeRingtonePlayer: Ringtone? = null

    /**
     * Can run on every start, because creating a channel with an existing id keeps the user's
     * changes to importance, sound and vibration.
     */
    fun initChannels(context: Context) {
        // If the service lookup returns null, no channel is registered.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return

        // Canal de Mensagens
        val messageChannel = NotificationChannel(
            CHANNEL_MESSAGES,
            "Mensagens",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notificações de novas mensagens recebidas"
            enableVibration(true)
            setShowBadge(true)
        }

        // Canal de Chamadas de Voz
        val callChannel = NotificationChannel(
            CHANNEL_CALLS,
            "Chamadas de Voz",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notificações de chamadas de voz recebidas"
            enableVibration(true)
            setShowBadge(true)
            // Public lockscreen visibility shows the caller text on a locked screen.
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }

        nm.createNotificationChannel(messageChannel)
        nm.createNotificationChannel(callChannel)
    }

    /**
     * Posts or replaces the single notification for a conversation. isPlayingAudio chooses between
     * two variants. When it is true, the notification is silent, stays after a tap and offers a
     * stop button. When it is false, the notification plays the chosen sound, auto-cancels and,
     * for audio messages, offers a play button. Calling again with the other flag swaps the
     * variant in place, because the id stays conversationId.hashCode().
     */
    fun showMessageNotification(
        context: Context,
        conversationId: String,
        senderName: String,
        content: String,
        messageId: String? = null,
        messageType: String = "text",
        isPlayingAudio: Boolean = false
    ) {
        try {
            // 1. Evita notificar se a conversa estiver aberta na tela principal do app
            if (conversationId == activeConversationId) {
                android.util.Log.d("ValvaVoNotif", "Conversa $conversationId aberta. Notificação no topo suprimida.")
                return
            }

            // 2. Evita notificar se o usuário silenciou (mutou) esta conversa
            if (ValvaVoApp.instance.preferencesManager.isConversationMuted(conversationId) || runBlocking(Dispatchers.IO) { ValvaVoApp.instance.database.conversationDao().getConversationById(conversationId)?.isMuted == true }) {
                android.util.Log.d("ValvaVoNotif", "Conversa $conversationId silenciada. Notificação suprimida.")
                return
            }

            // Intent para abrir a tela de conversas e o chat correto
            val intent = Intent(context, MainActivity::class.java).apply {
                // If MainActivity is already on top, these flags deliver the extras to it through
                // onNewIntent instead of stacking a second instance.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("conversationId", conversationId)
                putExtra("senderName", senderName)
            }

            // The request code is the conversation hash, so each conversation keeps its own
            // PendingIntent. FLAG_UPDATE_CURRENT rewrites the extras of an existing one with the
            // newest senderName.
            val pendingIntent = PendingIntent.getActivity(
                context,
                conversationId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Carrega o som de notificação customizado salvo pelo usuário
            val customSoundUriString = ValvaVoApp.instance.preferencesManager.notificationRingtoneUri
            // A null or blank preference falls back to the system default notification sound.
            val alarmSoundUri = if (!customSoundUriString.isNullOrBlank()) {
                Uri.parse(customSoundUriString)
            } else {
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            }

            // Cria a ação de Responder direta inline (RemoteInput)
            val remoteInput = RemoteInput.Builder("key_text_reply")
                .setLabel("Responder...")
                .build()

            // The typed reply reaches the receiver inside this intent, under the key given to
            // RemoteInput above. The extras identify the conversation and message being answered.
            val replyIntent = Intent(context, NotificationActionReceiver::class.java).apply {
                action = "com.valvavo.app.ACTION_NOTIFICATION_REPLY"
                putExtra("extra_conversation_id", conversationId)
                putExtra("extra_sender_name", senderName)
                putExtra("extra_message_id", messageId)
            }

            // From Android 12 a PendingIntent must declare its mutability. It has to be mutable
            // here because the system writes the RemoteInput result into the intent, and an
            // immutable one would arrive without the reply text. On older versions it is mutable
            // by default.
            val replyFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

            // The conversation id plus a suffix gives one reply PendingIntent per conversation.
            val replyPendingIntent = PendingIntent.getBroadcast(
                context,
                (conversationId + "_reply").hashCode(),
                replyIntent,
                replyFlags
            )

            // setAllowGeneratedReplies lets the system suggest canned replies, which go through
            // the same RemoteInput path.
            val replyAction = NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_send,
                "Responder",
                replyPendingIntent
            ).addRemoteInput(remoteInput)
             .setAllowGeneratedReplies(true)
             .build()

            // Formata o conteúdo para documentos e áudios gravados chegarem legíveis
            var finalContent = content
            // The branches are checked in order and the first match wins, using either messageType
            // or substrings of content. For example, type "text" with content ending in ".m4a"
            // gets the voice-message label, and content containing both "/audio/" and "/image/" is
            // labeled as audio. Stickers are matched only by type, and anything else is shown as
            // sent.
            if (messageType == "audio" || content.endsWith(".m4a") || content.contains("/audio/")) {
                finalContent = "🎤 Mensagem de voz"
            } else if (messageType == "image" || content.contains("/image/")) {
                finalContent = "📷 Foto"
            } else if (messageType == "video" || content.contains("/video/")) {
                finalContent = "🎥 Vídeo"
            } else if (messageType == "file" || content.contains("/file/")) {
                finalContent = "📄 Documento"
            } else if (messageType == "sticker") {
                finalContent = "📑 Figurinha"
            }

            // setOnlyAlertOnce makes a re-post under the same id update silently while the earlier
            // notification is still shown. This way, switching between the play and stop variants
            // does not alert again.
            val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(senderName)
                .setContentText(finalContent)
                .setAutoCancel(!isPlayingAudio) // Não fecha automaticamente se estiver tocando áudio
                .setOnlyAlertOnce(true)         // Evita repetir o som de notificação
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pendingIntent)
                .addAction(replyAction)

            // On Android 8 and later the channel's sound applies instead of the builder's, so this
            // choice is audible only on older versions.
            if (!isPlayingAudio) {
                notificationBuilder.setSound(alarmSoundUri)
            } else {
                // Sem som enquanto o áudio estiver tocando
                notificationBuilder.setSound(null)
            }

            // Audio controls need messageId, because the receiver is told which message to play or
            // stop. Without it, an audio notification gets only the reply action.
            if (messageType == "audio" && messageId != null) {
                // 1. Quando o usuário remove a notificação manualmente, interrompe o áudio
                val dismissIntent = Intent(context, NotificationActionReceiver::class.java).apply {
                    action = "com.valvavo.app.ACTION_STOP_AUDIO"
                    putExtra("extra_conversation_id", conversationId)
                    putExtra("extra_sender_name", senderName)
                    putExtra("extra_message_id", messageId)
                }
                // This intent has the same action and component as the stop button below, and
                // PendingIntent matching ignores extras. Only the different request codes
                // ("_dismiss" and "_stop") keep the two as separate PendingIntents.
                val dismissPendingIntent = PendingIntent.getBroadcast(
                    context,
                    (conversationId + "_dismiss").hashCode(),
                    dismissIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // Swiping the notification away sends ACTION_STOP_AUDIO in both variants.
                notificationBuilder.setDeleteIntent(dismissPendingIntent)

                // 2. Adiciona botões de controle da notificação dinamicamente na barra
                if (isPlayingAudio) {
                    val stopIntent = Intent(context, NotificationActionReceiver::class.java).apply {
                        action = "com.valvavo.app.ACTION_STOP_AUDIO"
                        putExtra("extra_conversation_id", conversationId)
                        putExtra("extra_sender_name", senderName)
                        putExtra("extra_message_id", messageId)
                    }
                    val stopPendingIntent = PendingIntent.getBroadcast(
                        context,
                        (conversationId + "_stop").hashCode(),
                        stopIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    val stopAction = NotificationCompat.Action.Builder(
                        android.R.drawable.ic_media_pause,
                        "⏹ Parar Áudio",
                        stopPendingIntent
                    ).build()
                    notificationBuilder.addAction(stopAction)
                } else {
                    val playIntent = Intent(context, NotificationActionReceiver::class.java).apply {
                        action = "com.valvavo.app.ACTION_PLAY_AUDIO"
                        putExtra("extra_conversation_id", conversationId)
                        putExtra("extra_sender_name", senderName)
                        putExtra("extra_message_id", messageId)
                    }
                    val playPendingIntent = PendingIntent.getBroadcast(
                        context,
                        (conversationId + "_play").hashCode(),
                        playIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    val playAction = NotificationCompat.Action.Builder(
                        android.R.drawable.ic_media_play,
                        "▶ Ouvir Áudio",
                        playPendingIntent
                    ).build()
                    notificationBuilder.addAction(playAction)
                }
            }

            val notification = notificationBuilder.build()

            // Newer messages in a conversation replace the previous notification instead of
            // stacking. Two conversation ids with the same hash would share one slot and replace
            // each other.
            NotificationManagerCompat.from(context).notify(conversationId.hashCode(), notification)
        } catch (e: Exception) {
        }
    }

    /**
     * Inicia a reprodução do toque recebido em loop contínuo
     */
    fun playIncomingRingtone(context: Context) {
        // Stopping the tracked ringtone first means a repeat call replaces it, rather than leaving
        // an untracked player looping.
        try {
            stopIncomingRingtone()
            val customRingtoneUri = ValvaVoApp.instance.preferencesManager.callRingtoneUri
            val ringtoneUri = if (!customRingtoneUri.isNullOrBlank()) {
                Uri.parse(customRingtoneUri)
            } else {
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            }
            
            // getRingtone can return null for an unusable URI. The resulting exception is caught,
            // and no ringtone plays.
            val ringtone = RingtoneManager.getRingtone(context, ringtoneUri)
            // Looping exists only from Android 9, so on older versions the ringtone plays once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.isLooping = true
            }
            // The attributes are set before play(), so the sound is handled as a ringtone and
            // follows the ring volume.
            ringtone.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            
            ringtone.play()
            // The ringtone is stored only after play() succeeds. If anything above throws, the
            // field stays null from the stop at the start.
            activeRingtonePlayer = ringtone
        } catch (e: Exception) {
        }
    }

    /**
     * Interrompe o toque recebido em loop
     */
    fun stopIncomingRingtone() {
        // If stop() throws, the field keeps the old reference.
        try {
            activeRingtonePlayer?.stop()
            activeRingtonePlayer = null
        } catch (e: Exception) {
        }
    }

    /**
     * Cria a notificação de chamada de voz de prioridade máxima.
     * Utiliza o FullScreenIntent para entrar direto na tela de chamada se o celular estiver bloqueado.
     */
    fun showIncomingCallNotification(
        context: Context,
        callerId: String,
        callerDisplayName: String,
        callerUsername: String,
        sdp: String? = null
    ) {
        // The ringtone starts before the notification is built, so it rings even if posting fails
        // later in this block. Stopping it is left to cancelCallNotification or
        // stopIncomingRingtone.
        try {
            // Inicia o toque de chamada em loop
            playIncomingRingtone(context)

            // Intent para abrir a tela de chamada
            val answerIntent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK lets the full-screen intent start the activity from outside an existing
                // task.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                
                putExtra("incomingCall", true)
                // The answer and auto-answer intents differ only in this flag. Tapping the body or
                // a full-screen launch opens the call screen with false, while the Atender button
                // sends true.
                putExtra("autoAnswer", false)
                putExtra("callerId", callerId)
                putExtra("callerName", callerDisplayName)
                putExtra("callerUsername", callerUsername)
                // SDP is added only when it is non-blank, so the activity finds it absent rather
                // than empty.
                if (!sdp.isNullOrBlank()) {
                    putExtra("sdp", sdp)
                }
            }

            // PendingIntent matching ignores extras, so this intent and the auto-answer one below
            // depend on their different request codes. With the same code, FLAG_UPDATE_CURRENT
            // would give both the later autoAnswer value.
            val answerPendingIntent = PendingIntent.getActivity(
                context,
                CALL_NOTIFICATION_ID, // Request Code
                answerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Intent para atender automaticamente a chamada da notificação
            val autoAnswerIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                
                putExtra("incomingCall", true)
                putExtra("autoAnswer", true)
                putExtra("callerId", callerId)
                putExtra("callerName", callerDisplayName)
                putExtra("callerUsername", callerUsername)
                if (!sdp.isNullOrBlank()) {
                    putExtra("sdp", sdp)
                }
            }

            val autoAnswerPendingIntent = PendingIntent.getActivity(
                context,
                CALL_NOTIFICATION_ID + 1, // Diferente para não dar conflito de extras
                autoAnswerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Intent de Rejeitar chamada (Broadcast)
            val rejectIntent = Intent(context, NotificationActionReceiver::class.java).apply {
                action = "com.valvavo.app.ACTION_REJECT_CALL"
                // Only callerId reaches the reject handler.
                putExtra("callerId", callerId)
            }

            val rejectPendingIntent = PendingIntent.getBroadcast(
                context,
                CALL_NOTIFICATION_ID + 2, // RequestCode diferente dos demais
                rejectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Carrega o som de chamada customizado configurado pelo usuário (ou o padrão se estiver vazio)
            val customRingtoneUri = ValvaVoApp.instance.preferencesManager.callRingtoneUri
            // This is the same URI as the looping ringtone. On Android 8 and later the call
            // channel's sound applies instead, so the audible ring there comes from
            // playIncomingRingtone.
            val ringtoneSoundUri = if (!customRingtoneUri.isNullOrBlank()) {
                Uri.parse(customRingtoneUri)
            } else {
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            }

            // Constrói a notificação com maxima prioridade e FullScreenIntent
            val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_CALLS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Chamada de Voz ValvaVo")
                .setContentText("$callerDisplayName (@$callerUsername) está chamando...")
                .setPriority(NotificationCompat.PRIORITY_MAX) // Prioridade máxima de tela
                .setCategory(NotificationCompat.CATEGORY_CALL) // Categoria de chamada
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // Total visibilidade na tela de bloqueio
                .setOngoing(true) // A notificação não pode ser arrastada pelo usuário
                .setSound(ringtoneSoundUri) // Configura o som de chamada
                .setAutoCancel(false) // Não cancela ao ser clicada
                .setFullScreenIntent(answerPendingIntent, true) // Intent de tela cheia (tela de chamada)
                .setContentIntent(answerPendingIntent) // Clique genérico
                .addAction(android.R.drawable.sym_action_call, "Atender", autoAnswerPendingIntent) // Botão Atender
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Recusar", rejectPendingIntent) // Botão Rejeitar

            // Dispara a notificação
            val notification = notificationBuilder.build()
            // The id is fixed, so a second incoming call replaces the first notification and its
            // extras.
            NotificationManagerCompat.from(context).notify(CALL_NOTIFICATION_ID, notification)
        } catch (e: Exception) {
        }
    }

    /**
     * Cancela a notificação de chamada e interrompe o toque
     */
    fun cancelCallNotification(context: Context) {
        // Stops the ringtone, then removes the call notification by its fixed id. No missed-call
        // notification is posted here.
        try {
            stopIncomingRingtone()
            NotificationManagerCompat.from(context).cancel(CALL_NOTIFICATION_ID)
        } catch (e: Exception) {
        }
    }

    /**
     * Envia uma notificação de chamada perdida (Missed Call)
     */
    fun showMissedCallNotification(context: Context, callerName: String, callerUserId: String) {
        try {
            // Intent para abrir a MainActivity na aba de Chamadas (openTab="calls")
            val callsIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // openTab tells MainActivity to show the calls tab.
                putExtra("openTab", "calls")
            }

            // Both the request code and the notification id are the hash of callerUserId plus
            // "_missed", so each caller has one missed-call entry. A new missed call from the same
            // caller replaces that entry rather than adding another.
            val pendingIntent = PendingIntent.getActivity(
                context,
                (callerUserId + "_missed").hashCode(),
                callsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_CALLS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Chamada perdida")
                .setContentText("Você perdeu uma chamada de $callerName")
                .setStyle(NotificationCompat.BigTextStyle()
                    .bigText("Chamada perdida de $callerName. Toque para ver o histórico."))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

            NotificationManagerCompat.from(context).notify(
                (callerUserId + "_missed").hashCode(),
                notificationBuilder.build()
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Envia uma notificação local com o código de confirmação do número virtual
     */
    fun showVirtualSmsNotification(context: Context, virtualNumber: String, code: String) {
        try {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // The request code and the notification id are both 7777, so a newer code replaces the
            // previous notification.
            val pendingIntent = PendingIntent.getActivity(
                context,
                7777,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            // PRIORITY_MAX only matters before Android 8, where priority decides heads-up display.
            // On later versions the importance of the messages channel decides.
            val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("SMS ValvaVo • $virtualNumber")
                .setContentText("Seu código de confirmação é $code. Não compartilhe com ninguém.")
                .setStyle(NotificationCompat.BigTextStyle()
                    .bigText("Seu código de confirmação é $code. Digite este código no ValvaVo para confirmar seu número virtual de 8 dígitos."))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pendingIntent)

            NotificationManagerCompat.from(context).notify(7777, notificationBuilder.build())
        } catch (e: Exception) {
        }
    }
}
