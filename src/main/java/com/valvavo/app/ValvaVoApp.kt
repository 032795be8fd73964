/*
 * Builds the process-wide objects at startup and exposes them through the static instance: the
 * database, preferences, API client, and a connection manager wrapped around a WebSocket client. A
 * process lifecycle observer connects the socket and flushes the outbox when the app comes to the
 * foreground, and disconnects it when the app leaves; both happen only while logged in. At launch
 * the app also stops the background service, cancels the watchdog and syncs the push token when
 * logged in. It then runs two SQL repairs on stored messages on an IO coroutine.
 */
package com.valvavo.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.gson.JsonObject
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.data.remote.ApiClient
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.ConnectionManager
import com.valvavo.app.data.remote.WebSocketClient
import com.valvavo.app.data.remote.WebSocketEventsListener
import com.valvavo.app.notification.ValvaVoNotificationManager
import com.valvavo.app.service.BackgroundAlarmReceiver
import com.valvavo.app.service.ValvaVoBackgroundService
import com.valvavo.app.service.ValvaVoFirebaseService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ValvaVoApp : Application() {

    lateinit var database: AppDatabase
        private set

    lateinit var preferencesManager: PreferencesManager
        private set

    lateinit var apiClient: ApiClient
        private set

    /**
     * Reads through to apiClient on every access instead of keeping its own reference.
     */
    val apiService: ApiService
        get() = apiClient.apiService

    lateinit var connectionManager: ConnectionManager
        private set

    /**
     * Written only by the process lifecycle observer below, and false until its first onStart.
     */
    var isAppInForeground = false
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so getInstance works for everything set up after it; reading it before
        // onCreate throws, since it is lateinit.
        instance = this

        // Inicializa Room DB
        database = AppDatabase.getInstance(this)

        // Inicializa Preferências
        preferencesManager = PreferencesManager(this)

        // Inicializa cliente da API
        apiClient = ApiClient(preferencesManager)

        // Cria canais de notificação
        ValvaVoNotificationManager.initChannels(this)
        // Inicializa WebSocket e Ciclo de Vida em Tempo Real
        val webSocketClient = WebSocketClient(preferencesManager, object : WebSocketEventsListener {
            // The listener passed to the constructor does nothing; ConnectionManager needs the
            // client before it can be built, so it is attached as the real listener right after.
            override fun onConnected() {}
            override fun onDisconnected() {}
            override fun onMessageReceived(message: MessageEntity) {}
            override fun onMessageAck(messageId: String, clientMessageId: String?, status: String) {}
            override fun onMessageReceipt(messageId: String, status: String, userId: String) {}
            override fun onTyping(conversationId: String, userId: String, username: String, isTyping: Boolean, displayName: String?) {}
            override fun onIncomingCall(callerId: String, callerUsername: String, callerDisplayName: String, callerAvatarUrl: String?, sdp: String) {}
            override fun onCallAnswered(calleeId: String, sdp: String) {}
            override fun onIceCandidateReceived(fromUserId: String, candidate: JsonObject) {}
            override fun onCallRinging(fromUserId: String) {}
            override fun onCallRejected(fromUserId: String, reason: String) {}
            override fun onCallEnded(fromUserId: String) {}
        })
        connectionManager = ConnectionManager(this, webSocketClient)
        // From here on, socket events reach connectionManager instead of the empty listener.
        webSocketClient.setListener(connectionManager)

        // Encerra o modo segundo plano e o watchdog na inicialização
        ValvaVoBackgroundService.stop(this)
        // Startup always stops the background service and cancels the watchdog alarm, whatever
        // state they were left in.
        BackgroundAlarmReceiver.cancelWatchdog(this)

        // Sincroniza o Token FCM se logado
        if (preferencesManager.isLoggedIn) {
            ValvaVoFirebaseService.syncToken(this)
        }

        // Observador global do ciclo de vida do Processo
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            // ProcessLifecycleOwner calls onStart when the first activity starts and onStop a
            // short delay after the last one stops, so moving between activities does not drop the
            // socket.
            override fun onStart(owner: LifecycleOwner) {
                isAppInForeground = true
                Log.d("ValvaVoApp", "App em primeiro plano -> Conectando WebSocket")
                // Login is checked at each transition rather than once, so logging in or out later
                // changes what the next transition does.
                if (preferencesManager.isLoggedIn) {
                    connectionManager.connect()
                    // Descarrega mensagens pendentes
                    connectionManager.flushOutbox()
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                isAppInForeground = false
                Log.d("ValvaVoApp", "App em segundo plano -> Desconectando WebSocket")
                if (preferencesManager.isLoggedIn) {
                    connectionManager.disconnect()
                }
            }
        })

        // Limpeza do banco de mensagens em segundo plano
        CoroutineScope(Dispatchers.IO).launch {
            // Each repair has its own try, so a failure in the first does not skip the second, and
            // failures are dropped silently.
            try {
                // 1. Substitui conteúdos muito longos que não são caminhos de arquivo
                database.openHelper.writableDatabase.execSQL(
                    "UPDATE messages SET content = '[Arquivo transferido / salvo]' " +
                    "WHERE length(content) > 250000 " +
                    "AND (content NOT LIKE 'file://%' AND content NOT LIKE '/%')"
                )
            } catch (e: Exception) {
                // Falha ignorada
            }
            try {
                // 2. Corrige datas no futuro subtraindo 3 horas (10.800.000 ms),
                // ancorando no instante atual se a subtração ainda gerar uma data futura
                val nowMs = System.currentTimeMillis()
                // Only rows more than 30 seconds ahead of now are touched. A row 2 hours ahead
                // ends up 1 hour in the past after the 3-hour shift. A row 5 hours ahead would
                // still be 2 hours ahead after the shift, so it is set to one second before now.
                database.openHelper.writableDatabase.execSQL(
                    "UPDATE messages SET createdAt = CASE " +
                    "WHEN (createdAt - 10800000) > $nowMs THEN ($nowMs - 1000) " +
                    "ELSE (createdAt - 10800000) END " +
                    "WHERE createdAt > ${nowMs + 30000}"
                )
            } catch (e: Exception) {
                // Falha ignorada
            }
        }
    }

    private fun createNotificationChannels() {
        val notificationManager = getSystemService(NotificationManager::class.java)

        // 1. Mensagens (Prioridade Alta)
        val messageChannel = NotificationChannel(
            CHANNEL_MESSAGES,
            "Mensagens",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notificações de novas mensagens recebidas"
            enableVibration(true)
        }

        // 2. Chamadas de Voz (Prioridade Alta, vibração)
        val callChannel = NotificationChannel(
            CHANNEL_CALLS,
            "Chamadas de Voz",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notificações de chamadas de voz recebidas"
            enableVibration(true)
        }

        // Creating a channel whose id already exists does not reset the importance the user chose,
        // so repeating these calls is harmless.
        notificationManager.createNotificationChannel(messageChannel)
        notificationManager.createNotificationChannel(callChannel)
    }

    companion object {
        /**
         * Notifications are posted against these ids; a new id creates a separate channel on the
         * device.
         */
        const val CHANNEL_MESSAGES = "valvavo_messages"
        const val CHANNEL_CALLS = "valvavo_calls"

        lateinit var instance: ValvaVoApp private set

        /**
         * Kotlin callers use getInstance(), while on the JVM it is named requireInstance, so it
         * does not clash with the getter generated for instance.
         */
        @JvmName("requireInstance") fun getInstance(): ValvaVoApp = instance
    }
}
