package com.valvavo.app.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.valvavo.app.MainActivity
import com.valvavo.app.R
import com.valvavo.app.notification.ValvaVoNotificationManager

/**
 * Serviço em primeiro plano enquanto há uma chamada de voz: mantém o processo e o microfone vivos
 * com a tela desligada ou o app em segundo plano, e mostra a notificação "chamada em andamento".
 */
class CallForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val contactName = intent?.getStringExtra(EXTRA_CONTACT_NAME) ?: "Contato"

        // Tocar na notificação volta para o app (a tela da chamada segue o estado da chamada)
        val openIntent = Intent(this, MainActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val contentIntent = PendingIntent.getActivity(
            this, NOTIFICATION_ID, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, ValvaVoNotificationManager.CHANNEL_CALLS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Chamada de voz em andamento")
            .setContentText(contactName)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(contentIntent)
            .build()

        try {
            // O tipo do serviço em primeiro plano é o que o manifesto declara
            startForeground(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            // Sem as permissões do tipo declarado o sistema recusa o primeiro plano; a chamada segue sem ele
            Log.e(TAG, "Não foi possível iniciar o serviço de chamada em primeiro plano", e)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "CallForegroundService"
        private const val NOTIFICATION_ID = 9990
        private const val EXTRA_CONTACT_NAME = "extra_contact_name"

        fun start(context: Context, contactDisplayName: String) {
            val intent = Intent(context, CallForegroundService::class.java)
                .putExtra(EXTRA_CONTACT_NAME, contactDisplayName)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                Log.e(TAG, "Falha ao iniciar o serviço de chamada", e)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CallForegroundService::class.java))
        }
    }
}
