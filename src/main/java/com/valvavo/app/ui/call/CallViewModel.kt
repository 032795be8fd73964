/*
 * Coordinates one voice call at a time between the UI, a WebRTC peer connection and socket
 * signaling, and exposes call state, contact info, mute, speaker and elapsed seconds as
 * StateFlows. For an outgoing call, startOutgoingCall starts WebRTC, which calls back
 * onLocalDescriptionCreated to send the offer, and the remote answer arrives through
 * onCallAnswered. For an incoming call, onIncomingCall or prepareIncomingCall stores the remote
 * SDP and sets RINGING, then answerIncomingCall hands that SDP to WebRTC. The local answer goes
 * back over the socket, with HTTP as a fallback. Every end path calls cleanupCall, and history
 * rows are written through the DAO.
 */
package com.valvavo.app.ui.call

import android.app.Application
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.entity.CallRecordEntity
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.data.remote.ConnectionManager
import com.valvavo.app.data.remote.WebSocketEventsListener
import com.valvavo.app.notification.ValvaVoNotificationManager
import com.valvavo.app.service.CallForegroundService
import com.valvavo.app.webrtc.CallState
import com.valvavo.app.webrtc.WebRTCCallback
import com.valvavo.app.webrtc.WebRTCManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import java.util.UUID

/**
 * ViewModel para chamadas de voz WebRTC.
 * Gerencia a sinalização via WebSocket e a conexão P2P com WebRTCManager.
 */
class CallViewModel(application: Application) : AndroidViewModel(application),
    WebRTCCallback, WebSocketEventsListener {

    private val app = getApplication<ValvaVoApp>()
    val callDao = app.database.callDao()
    private val apiService = app.apiClient.apiService
    private val prefs = app.preferencesManager

    /**
     * Room-backed history stream, read directly by the UI; clearCallHistory empties it.
     */
    val callHistoryFlow: Flow<List<CallRecordEntity>> = callDao.getAllCallsFlow()

    // ── Estado da chamada ──
    private val _callState = MutableStateFlow(CallState.IDLE)
    val callState: StateFlow<CallState> = _callState.asStateFlow()

    private val _callInfo = MutableStateFlow<ActiveCallInfo?>(null)
    val callInfo: StateFlow<ActiveCallInfo?> = _callInfo.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    private val _isSpeaker = MutableStateFlow(false)
    val isSpeaker: StateFlow<Boolean> = _isSpeaker.asStateFlow()

    private val _durationSeconds = MutableStateFlow(0)
    val durationSeconds: StateFlow<Int> = _durationSeconds.asStateFlow()

    // Cronômetro da chamada
    private var timerJob: Job? = null
    /**
     * Zero means "no start time yet". It is set by startTimer, by the caller's startedAt in
     * onCallAnswered, or by the callee when it sends its answer. onCallEnded uses it to tell
     * missed calls apart. Only the delayed reset in cleanupCall returns it to zero.
     */
    private var callStartTimeMs: Long = 0L

    // ── Infraestrutura WebRTC ──
    private var webRTCManager: WebRTCManager?
    private val connectionManager: ConnectionManager = app.connectionManager

    /**
     * Publishes itself as activeInstance and as a socket listener; onCleared undoes both.
     * WebRTCManager receives this object as its callback, so its events arrive in the overrides
     * below.
     */
    init {
        activeInstance = this
        webRTCManager = WebRTCManager(app, this)
        connectionManager.registerListener(this)
        loadIceServers()
    }

    /**
     * Runs on IO. setIceServers is called only for a successful, non-empty-bodied response; on any
     * other response or exception it is not called at all. Username and password are set only when
     * the DTO provides them.
     */
    private fun loadIceServers() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = apiService.getIceServers()
                if (response.isSuccessful && response.body() != null) {
                    val serverDtos = response.body()!!.iceServers
                    val iceServers = serverDtos.map { dto ->
                        val urlStr = if (dto.urls is List<*>) (dto.urls as List<String>)[0] else dto.urls.toString()
                        val builder = PeerConnection.IceServer.builder(urlStr)
                        if (dto.username != null) builder.setUsername(dto.username)
                        if (dto.credential != null) builder.setPassword(dto.credential)
                        builder.createIceServer()
                    }
                    webRTCManager?.setIceServers(iceServers)
                }
            } catch (e: Exception) {
                // Ignora falha ao carregar ICE servers
            }
        }
    }

    // ── Iniciar chamada de saída ──
    fun startOutgoingCall(
        contactUserId: String,
        contactDisplayName: String,
        contactUsername: String,
        contactAvatarUrl: String?
    ) {
        // callState is not changed here; it moves through WebRTCManager callbacks and
        // onCallRinging.
        _callInfo.value = ActiveCallInfo(
            contactUserId = contactUserId,
            contactDisplayName = contactDisplayName,
            contactUsername = contactUsername,
            contactAvatarUrl = contactAvatarUrl,
            isOutgoing = true
        )
        _durationSeconds.value = 0
        CallForegroundService.start(app, contactDisplayName)
        webRTCManager?.startCall()
        // SDP local será gerado via onLocalDescriptionCreated → sendCallOffer
    }

    // ── Aguardar chamada recebida (toca, mostra UI, NÃO cria PeerConnection ainda) ──
    fun prepareIncomingCall(
        callerId: String,
        callerDisplayName: String,
        callerUsername: String = "",
        callerAvatarUrl: String? = null,
        sdp: String? = null
    ) {
        val current = _callInfo.value

        // If a non-blank remote SDP is already stored (for example from onIncomingCall), a later
        // prepare call is ignored so it cannot overwrite that SDP with an older or missing one.
        if (current != null && !current.remoteSdp.isNullOrBlank()) {
            return
        }

        // A null sdp argument keeps whatever SDP the current info carried.
        val finalSdp = sdp ?: current?.remoteSdp

        _callInfo.value = ActiveCallInfo(
            contactUserId = callerId,
            contactDisplayName = callerDisplayName,
            contactUsername = callerUsername,
            contactAvatarUrl = callerAvatarUrl,
            isOutgoing = false,
            remoteSdp = finalSdp
        )
        _durationSeconds.value = 0
        _callState.value = CallState.RINGING
    }

    // ── Atender chamada recebida (usa fallbackSdp se o SDP remoto ainda não estiver salvo) ──
    fun answerIncomingCall(fallbackSdp: String? = null) {
        ValvaVoNotificationManager.cancelCallNotification(app)

        val info = _callInfo.value
        // A stored SDP takes precedence, and fallbackSdp is used only when the stored one is null.
        val finalSdp = info?.remoteSdp ?: fallbackSdp

        if (info == null || finalSdp.isNullOrBlank()) {
            android.util.Log.e("CallViewModel", "answerIncomingCall abortado: dados incompletos (info=$info, fallbackSdp=$fallbackSdp)")
            return
        }

        // Garante que o remoteSdp esteja salvo no estado
        if (info.remoteSdp.isNullOrBlank()) {
            // Saves the SDP actually used so later reads of callInfo see the same offer that was
            // answered.
            _callInfo.value = info.copy(remoteSdp = finalSdp)
        }

        // Reconecta o socket antes de responder, se estiver desconectado
        if (!connectionManager.isConnected.value) {
            connectionManager.connect()
        }

        CallForegroundService.start(app, info.contactDisplayName)
        webRTCManager?.answerCall(finalSdp)
    }

    // ── Rejeitar chamada recebida ──
    fun rejectIncomingCall() {
        ValvaVoNotificationManager.cancelCallNotification(app)

        val info = _callInfo.value
        // With no call info, nothing is sent or recorded and only cleanup runs.
        if (info != null) {
            // 1) Enviar via Socket (real-time, se disponível)
            val socketSent = connectionManager.client.sendCallReject(
                targetUserId = info.contactUserId,
                reason = "Chamada recusada"
            )

            // 2) Fallback HTTP se o socket falhar
            if (!socketSent) {
                viewModelScope.launch(Dispatchers.IO) {
                    try {
                        // HTTP body uses an empty calleeId when no current user id is stored.
                        apiService.rejectCall(
                            mapOf(
                                "callerId" to info.contactUserId,
                                "calleeId" to (prefs.currentUserId ?: ""),
                                "reason" to "Chamada recusada"
                            )
                        )
                    } catch (_: Exception) { /* Best-effort */ }
                }
            }

            // Registra chamada como rejeitada no histórico
            recordCall(info, "rejected", 0)
        }
        // wasConnected defaults to whether the state is CONNECTED at this moment, so rejecting a
        // ringing call plays no tone.
        cleanupCall()
    }

    // ── Encerrar chamada ──
    fun hangupCall() {
        // Duration and the connected flag are read before endCall, because endCall can change
        // state through onCallStateChanged.
        val info = _callInfo.value
        val duration = _durationSeconds.value
        val wasConnected = _callState.value == CallState.CONNECTED

        if (info != null) {
            // 1) Enviar via Socket (real-time)
            connectionManager.client.sendCallHangup(
                targetUserId = info.contactUserId,
                durationSeconds = duration
            )

            // 2) Registra chamada
            recordCall(info, "completed", duration)
        }

        // The state is forced to ENDED before cleanup. This makes cleanup take the delayed reset
        // path even if WebRTC has not reported ENDED yet; the tone follows the state read above.
        webRTCManager?.endCall()
        _callState.value = CallState.ENDED
        cleanupCall(wasConnected)
    }

    // ── Mutar microfone ──
    fun toggleMute() {
        // The manager returns the new mute state, and the UI flow mirrors it. If there is no
        // manager, the value becomes false.
        val newMuted = webRTCManager?.toggleMute() ?: false
        _isMuted.value = newMuted
    }

    // ── Alternar alto-falante ──
    fun toggleSpeaker() {
        val newSpeaker = webRTCManager?.toggleSpeaker() ?: false
        _isSpeaker.value = newSpeaker
    }

    // Toca um tom curto de fim de chamada; se falhar, tenta outro stream de áudio
    fun playCallEndedTone() {
        // The tone lasts 300 ms at volume 90 on the 0–100 ToneGenerator scale. The generator is
        // released after 400 ms so the tone is not cut off.
        try {
            val toneGen = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 90)
            toneGen.startTone(ToneGenerator.TONE_PROP_PROMPT, 300)
            viewModelScope.launch(Dispatchers.IO) {
                delay(400)
                try { toneGen.release() } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {
            try {
                val toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, 90)
                toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 300)
                viewModelScope.launch(Dispatchers.IO) {
                    delay(400)
                    try { toneGen.release() } catch (_: Throwable) {}
                }
            } catch (_: Throwable) {}
        }
    }

    /**
     * An existing start time is kept, so a start time taken from the remote startedAt or set while
     * answering wins over the local connect moment. For example, a start at 10_000 ms with the
     * current time at 13_700 ms shows 3 seconds.
     */
    private fun startTimer() {
        if (callStartTimeMs == 0L) {
            callStartTimeMs = System.currentTimeMillis()
        }
        // Repeated CONNECTED events do not start a second ticking loop.
        if (timerJob?.isActive == true) return

        timerJob = viewModelScope.launch {
            // The loop keeps ticking through RECONNECTING and exits on its own when the state
            // leaves both states. It updates every 500 ms so the shown second changes without
            // visible lag.
            while (_callState.value == CallState.CONNECTED || _callState.value == CallState.RECONNECTING) {
                // Nunca mostra duração negativa
                val elapsed = ((System.currentTimeMillis() - callStartTimeMs) / 1000).toInt()
                // A remote startedAt later than the local clock would give a negative result, so
                // the value is clamped to 0.
                _durationSeconds.value = maxOf(0, elapsed)
                delay(500)
            }
        }
    }

    /**
     * Tone, notification, timer and service are stopped every time. The state reset happens only
     * when the state is not already IDLE.
     */
    private fun cleanupCall(wasConnected: Boolean = _callState.value == CallState.CONNECTED) {
        // Toca o tom de fim de chamada se a chamada estava conectada
        if (wasConnected) {
            playCallEndedTone()
        }
        ValvaVoNotificationManager.cancelCallNotification(app)

        timerJob?.cancel()

        CallForegroundService.stop(app)
        if (_callState.value != CallState.IDLE) {
            _callState.value = CallState.ENDED
            // ENDED stays visible for 200 ms before everything returns to IDLE. durationSeconds is
            // not reset here; the next call zeroes it when it starts.
            viewModelScope.launch {
                delay(200)
                _callState.value = CallState.IDLE
                _callInfo.value = null
                _isMuted.value = false
                _isSpeaker.value = false
                callStartTimeMs = 0L
            }
        }
    }

    /**
     * Insert runs on IO without waiting. Each row gets a fresh UUID, and its timestamp is when the
     * row is written, not when the call began.
     */
    private fun recordCall(info: ActiveCallInfo, status: String, duration: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            val record = CallRecordEntity(
                id = UUID.randomUUID().toString(),
                contactUserId = info.contactUserId,
                contactDisplayName = info.contactDisplayName,
                contactUsername = info.contactUsername,
                contactAvatarUrl = info.contactAvatarUrl,
                isOutgoing = info.isOutgoing,
                status = status,
                durationSeconds = duration,
                timestamp = System.currentTimeMillis()
            )
            callDao.insertCall(record)
        }
    }

    // ── WebRTCCallback: estado da conexão P2P ──
    override fun onCallStateChanged(state: CallState) {
        // prev is captured before the overwrite. An ENDED that arrives while IDLE is ignored,
        // which avoids a second cleanup after a reset. The tone plays only if the previous state
        // was CONNECTED.
        val prev = _callState.value
        _callState.value = state
        if (state == CallState.CONNECTED) {
            startTimer()
        } else if (state == CallState.ENDED && prev != CallState.IDLE) {
            cleanupCall(prev == CallState.CONNECTED)
        }
    }

    // ── WebRTCCallback: SDP local gerado ──
    override fun onLocalDescriptionCreated(sdp: SessionDescription) {
        // Local SDP produced with no call info is dropped. The caller's offer is sent over the
        // socket with no HTTP fallback.
        val info = _callInfo.value ?: return
        if (info.isOutgoing) {
            // Caller: envia offer via Socket
            connectionManager.client.sendCallOffer(
                targetUserId = info.contactUserId,
                sdp = sdp.description
            )
        } else {
            // Callee: envia answer via Socket (com fallback)
            val startedAt = callStartTimeMs.let {
                // Reuses an existing start time, or takes the current time and stores it. The
                // caller receives this value as startedAt, so both sides count from the same
                // instant.
                if (it > 0L) it else System.currentTimeMillis().also { ts -> callStartTimeMs = ts }
            }
            val sent = connectionManager.client.sendCallAnswer(
                targetUserId = info.contactUserId,
                sdp = sdp.description,
                startedAt = startedAt
            )

            if (!sent) {
                // Fallback HTTP se socket falhar
                viewModelScope.launch(Dispatchers.IO) {
                    try {
                        // startedAt is sent as a string of epoch milliseconds in the HTTP body.
                        apiService.answerCall(
                            mapOf(
                                "callerId" to info.contactUserId,
                                "calleeId" to (prefs.currentUserId ?: ""),
                                "sdp" to sdp.description,
                                "startedAt" to startedAt.toString()
                            )
                        )
                        android.util.Log.d("CallViewModel", "call:answer enviado com sucesso via HTTP fallback")
                    } catch (e: Exception) {
                        android.util.Log.e("CallViewModel", "Falha ao enviar call:answer via HTTP fallback", e)
                    }
                }
            }
        }
    }

    // ── WebRTCCallback: ICE candidate gerado localmente ──
    override fun onIceCandidateGenerated(candidate: IceCandidate) {
        // Candidates produced with no call info are dropped. The JSON keys match the ones
        // onIceCandidateReceived reads.
        val info = _callInfo.value ?: return
        val candidateJson = JsonObject().apply {
            addProperty("sdpMid", candidate.sdpMid)
            addProperty("sdpMLineIndex", candidate.sdpMLineIndex)
            addProperty("candidate", candidate.sdp)
        }
        connectionManager.client.sendIceCandidate(info.contactUserId, candidateJson)
    }

    // ── WebRTCCallback: erro WebRTC ──
    override fun onError(message: String) {
        android.util.Log.e("CallViewModel", "WebRTC erro: $message")
        // Encerra a chamada em falhas ao criar ou aplicar o SDP
        if (message.contains("Falha ao aplicar SDP local") || message.contains("Falha ao criar SDP")) {
            hangupCall()
        }
    }

    // ── WebSocketEventsListener: chamada recebida via Socket ──
    override fun onIncomingCall(
        callerId: String,
        callerUsername: String,
        callerDisplayName: String,
        callerAvatarUrl: String?,
        sdp: String
    ) {
        // Unlike prepareIncomingCall, this always replaces the current info and its SDP.
        _callInfo.value = ActiveCallInfo(
            contactUserId = callerId,
            contactDisplayName = callerDisplayName,
            contactUsername = callerUsername,
            contactAvatarUrl = callerAvatarUrl,
            isOutgoing = false,
            remoteSdp = sdp
        )
        _durationSeconds.value = 0
        _callState.value = CallState.RINGING
        // Avisa o chamador que o telefone está tocando
        connectionManager.client.sendCallRinging(callerId)
    }

    // ── WebSocketEventsListener: outro usuário atendeu a chamada ──
    override fun onCallAnswered(calleeId: String, sdp: String) {
        // 0L means "no startedAt", so the local start time is left alone.
        onCallAnswered(calleeId, sdp, 0L)
    }

    // ── WebSocketEventsListener: outro usuário atendeu a chamada (com startedAt) ──
    override fun onCallAnswered(calleeId: String, sdp: String, startedAt: Long) {
        // Only a positive startedAt replaces the local start time; the timer then counts from the
        // callee's clock.
        if (startedAt > 0L) {
            callStartTimeMs = startedAt
        }
        webRTCManager?.onRemoteAnswerReceived(sdp)
    }

    // ── WebSocketEventsListener: ICE candidate remoto ──
    override fun onIceCandidateReceived(fromUserId: String, candidate: JsonObject) {
        // A missing or JSON-null sdpMid becomes null, a missing index becomes 0, and a missing
        // candidate becomes "". Blank candidates are skipped below.
        val sdpMid = if (candidate.has("sdpMid") && !candidate.get("sdpMid").isJsonNull) {
            candidate.get("sdpMid").asString
        } else null

        val sdpMLineIndex = if (candidate.has("sdpMLineIndex") && !candidate.get("sdpMLineIndex").isJsonNull) {
            candidate.get("sdpMLineIndex").asInt
        } else 0

        val candidateStr = if (candidate.has("candidate") && !candidate.get("candidate").isJsonNull) {
            candidate.get("candidate").asString
        } else ""

        if (candidateStr.isNotBlank()) {
            webRTCManager?.addRemoteIceCandidate(
                IceCandidate(sdpMid, sdpMLineIndex, candidateStr)
            )
        }
    }

    // ── WebSocketEventsListener: telefone do parceiro tocando (ringing) ──
    override fun onCallRinging(fromUserId: String) {
        android.util.Log.d("CallViewModel", "onCallRinging recebido de: $fromUserId! Mudando callState para RINGING (Chamando...)")
        // Caller recebe o evento e coloca a ligação em modo tocando ("Chamando...")
        _callState.value = CallState.RINGING
    }

    // ── WebSocketEventsListener: chamada rejeitada pelo outro ──
    override fun onCallRejected(fromUserId: String, reason: String) {
        // Recorded as rejected with 0 seconds, then cleaned up with the tone decided by the
        // current state.
        val info = _callInfo.value
        if (info != null) {
            recordCall(info, "rejected", 0)
        }
        cleanupCall()
    }

    // ── WebSocketEventsListener: chamada encerrada pelo outro ──
    override fun onCallEnded(fromUserId: String) {
        val info = _callInfo.value
        if (info != null) {
            // An incoming call whose start time was never set (it was never answered) counts as
            // missed. Outgoing calls are always recorded as "completed".
            val status = when {
                !info.isOutgoing && callStartTimeMs == 0L -> "missed"
                else -> "completed"
            }
            recordCall(info, status, _durationSeconds.value)

            // Only missed calls raise the missed-call notification.
            if (status == "missed") {
                ValvaVoNotificationManager.showMissedCallNotification(
                    context = app,
                    callerName = info.contactDisplayName,
                    callerUserId = info.contactUserId
                )
            }
        }
        // The peer connection is closed before cleanup so that any ENDED callback finds a state it
        // can act on.
        webRTCManager?.endCall()
        cleanupCall()
    }

    // ── Outros eventos de socket (não usados para voz) ──
    override fun onConnected() {}
    override fun onDisconnected() {}
    override fun onMessageReceived(message: MessageEntity) {}
    override fun onTyping(conversationId: String, userId: String, username: String, isTyping: Boolean, displayName: String?) {}
    override fun onMessageReceipt(messageId: String, status: String, userId: String) {}
    override fun onMessageAck(messageId: String, clientMessageId: String?, status: String) {}

    // ── Limpar histórico de chamadas ──
    fun clearCallHistory() {
        // If the local clear fails, the server is not asked to clear. A server failure is ignored,
        // and the local history stays cleared.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                callDao.clearHistory()
            } catch (e: Exception) {
                // Ignora falha local
                return@launch
            }

            try {
                apiService.clearCallHistory()
            } catch (e: Exception) {
                // Ignora falha da API de limpeza
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Clears the shared reference only if it still points here, so a newer instance that has
        // already registered is not wiped.
        if (activeInstance == this) activeInstance = null
        connectionManager.unregisterListener(this)
        // Só encerra o WebRTC se houver uma chamada ativa ou em andamento.
        if (_callState.value != CallState.IDLE || _callInfo.value != null) {
            webRTCManager?.endCall()
        }
    }

    companion object {
        @Volatile
        var activeInstance: CallViewModel? = null
    }
}
