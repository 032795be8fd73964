package com.valvavo.app.service

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.IBinder
import android.util.Log
import com.valvavo.app.notification.ValvaVoNotificationManager

/**
 * Serviço do modo segundo plano, iniciado no login. Enquanto roda, mantém o watchdog
 * (BackgroundAlarmReceiver) armado e toca as mensagens de voz pedidas pelos botões
 * "Ouvir/Parar Áudio" da notificação (NotificationActionReceiver), redesenhando a notificação
 * com o botão certo.
 */
class ValvaVoBackgroundService : Service() {

    private class VoiceNote(val conversationId: String, val senderName: String, val messageId: String)

    private var player: MediaPlayer? = null
    private var playingNote: VoiceNote? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return when (intent?.action) {
            ACTION_BG_PLAY_AUDIO -> {
                val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID)
                val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID)
                val path = intent.getStringExtra(EXTRA_AUDIO_PATH)
                if (conversationId != null && !messageId.isNullOrEmpty() && path != null) {
                    val senderName = intent.getStringExtra(EXTRA_SENDER_NAME) ?: "ValvaVo"
                    playVoiceNote(VoiceNote(conversationId, senderName, messageId), path)
                }
                START_NOT_STICKY
            }
            ACTION_BG_STOP_AUDIO -> {
                val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID)
                val senderName = intent.getStringExtra(EXTRA_SENDER_NAME) ?: "ValvaVo"
                val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID).orEmpty()
                val note = playingNote
                stopPlayer()
                if (conversationId != null) {
                    // Sem messageId, vale o da nota que estava tocando nessa conversa
                    val id = messageId.ifEmpty { note?.takeIf { it.conversationId == conversationId }?.messageId.orEmpty() }
                    redraw(VoiceNote(conversationId, senderName, id), isPlaying = false)
                }
                START_NOT_STICKY
            }
            // Início simples (login, watchdog, reinício pelo sistema): modo segundo plano
            else -> {
                BackgroundAlarmReceiver.scheduleWatchdog(this)
                START_STICKY
            }
        }
    }

    private fun playVoiceNote(note: VoiceNote, path: String) {
        // Uma nota por vez: a anterior para e sua notificação volta a mostrar "Ouvir"
        val previous = playingNote
        stopPlayer()
        if (previous != null && previous.conversationId != note.conversationId) redraw(previous, isPlaying = false)

        try {
            // Guardado antes da preparação: se ela falhar, stopPlayer() o libera
            player = MediaPlayer()
            player?.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                setDataSource(path)
                setOnCompletionListener { finishPlayback(note) }
                setOnErrorListener { _, what, extra ->
                    Log.e(TAG, "Erro ao tocar a mensagem de voz: what=$what extra=$extra")
                    finishPlayback(note)
                    true
                }
                prepare()
                start()
            }
            playingNote = note
            redraw(note, isPlaying = true)
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao tocar a mensagem de voz", e)
            stopPlayer()
            redraw(note, isPlaying = false)
        }
    }

    private fun finishPlayback(note: VoiceNote) {
        if (playingNote !== note) return
        stopPlayer()
        redraw(note, isPlaying = false)
    }

    private fun stopPlayer() {
        player?.let {
            try {
                it.stop()
            } catch (_: Exception) {}
            it.release()
        }
        player = null
        playingNote = null
    }

    /**
     * Redesenha a notificação da conversa com o botão certo, só se ela ainda estiver na bandeja:
     * o "Parar" enviado ao dispensar a notificação não a faz reaparecer.
     */
    private fun redraw(note: VoiceNote, isPlaying: Boolean) {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        val notificationId = note.conversationId.hashCode()
        if (nm.activeNotifications.none { it.id == notificationId }) return
        ValvaVoNotificationManager.showMessageNotification(
            context = this,
            conversationId = note.conversationId,
            senderName = note.senderName,
            content = "🎤 Mensagem de voz",
            messageId = note.messageId.ifEmpty { null },
            messageType = "audio",
            isPlayingAudio = isPlaying
        )
    }

    override fun onDestroy() {
        stopPlayer()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "ValvaVoBgService"

        const val ACTION_BG_PLAY_AUDIO = "com.valvavo.app.ACTION_BG_PLAY_AUDIO"
        const val ACTION_BG_STOP_AUDIO = "com.valvavo.app.ACTION_BG_STOP_AUDIO"
        const val EXTRA_CONVERSATION_ID = "extra_conversation_id"
        const val EXTRA_SENDER_NAME = "extra_sender_name"
        const val EXTRA_MESSAGE_ID = "extra_message_id"
        const val EXTRA_AUDIO_PATH = "extra_audio_path"

        fun start(context: Context) {
            try {
                context.startService(Intent(context, ValvaVoBackgroundService::class.java))
            } catch (e: IllegalStateException) {
                // Android 8+ recusa iniciar serviços com o app em segundo plano
                Log.w(TAG, "Serviço de segundo plano não iniciado: ${e.message}")
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ValvaVoBackgroundService::class.java))
        }
    }
}
