package com.valvavo.app.webrtc

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Conexão P2P de voz de uma chamada: cria a PeerConnection com uma faixa de áudio local, gera a
 * oferta (quem liga) ou a resposta (quem atende), aplica a resposta e os candidatos ICE remotos e
 * informa o estado da conexão pelo callback. A sinalização em si (socket) fica com quem chama.
 *
 * Todo o estado é tocado só na thread principal: as chamadas vindas de outras threads (socket) e os
 * eventos do motor (threads internas dele) são repassados a ela, e os eventos de uma conexão já
 * encerrada são descartados.
 */
@Suppress("DEPRECATION") // isSpeakerphoneOn: a forma que funciona em todas as versões suportadas
class WebRTCManager(context: Context, private val callback: WebRTCCallback) {

    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val mainHandler = Handler(Looper.getMainLooper())

    private var iceServers: List<PeerConnection.IceServer> = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
    )

    private var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null

    // Candidatos remotos que chegam antes da descrição remota ficam aqui até ela ser aplicada
    private val pendingRemoteCandidates = mutableListOf<IceCandidate>()
    private var remoteDescriptionSet = false

    // Cada conexão recebe um número; eventos de uma conexão anterior são ignorados
    private var generation = 0

    private var isMuted = false
    private var isSpeakerOn = false

    fun setIceServers(servers: List<PeerConnection.IceServer>) = onMain {
        if (servers.isNotEmpty()) iceServers = servers
    }

    /** Quem liga: cria a conexão e a oferta; a oferta sai por onLocalDescriptionCreated. */
    fun startCall() = onMain {
        pendingRemoteCandidates.clear()
        val pc = createPeerConnection() ?: return@onMain
        val gen = generation
        pc.createOffer(object : SdpAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription) = post(gen) { applyLocalDescription(pc, gen, sdp) }
            override fun onCreateFailure(error: String?) = post(gen) { callback.onError("Falha ao criar SDP (oferta): $error") }
        }, MediaConstraints())
    }

    /** Quem atende: aplica a oferta recebida e cria a resposta, que sai por onLocalDescriptionCreated. */
    fun answerCall(remoteOfferSdp: String) = onMain {
        val pc = createPeerConnection() ?: return@onMain
        val gen = generation
        val offer = SessionDescription(SessionDescription.Type.OFFER, remoteOfferSdp)
        pc.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() {
                post(gen) {
                    onRemoteDescriptionApplied(pc)
                    pc.createAnswer(object : SdpAdapter() {
                        override fun onCreateSuccess(sdp: SessionDescription) = post(gen) { applyLocalDescription(pc, gen, sdp) }
                        override fun onCreateFailure(error: String?) = post(gen) { callback.onError("Falha ao criar SDP (resposta): $error") }
                    }, MediaConstraints())
                }
            }
            override fun onSetFailure(error: String?) = post(gen) { callback.onError("Falha ao aplicar SDP remoto: $error") }
        }, offer)
    }

    /** Quem liga: aplica a resposta do outro lado. */
    fun onRemoteAnswerReceived(sdp: String) = onMain {
        val pc = peerConnection ?: return@onMain
        val gen = generation
        pc.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() = post(gen) { onRemoteDescriptionApplied(pc) }
            override fun onSetFailure(error: String?) = post(gen) { callback.onError("Falha ao aplicar SDP remoto: $error") }
        }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    fun addRemoteIceCandidate(candidate: IceCandidate) = onMain {
        val pc = peerConnection
        if (pc == null || !remoteDescriptionSet) {
            // O atendente só cria a conexão ao atender; os candidatos do chamador esperam até lá
            pendingRemoteCandidates.add(candidate)
            return@onMain
        }
        if (!pc.addIceCandidate(candidate)) {
            Log.w(TAG, "Candidato ICE remoto recusado: ${candidate.sdp}")
        }
    }

    /** Encerra a conexão e devolve o áudio ao modo normal; informa ENDED se havia conexão. */
    fun endCall() = onMain {
        pendingRemoteCandidates.clear()
        if (releaseConnection()) {
            val gen = generation
            post(gen) { callback.onCallStateChanged(CallState.ENDED) }
        }
    }

    /** Liga/desliga o microfone; devolve true quando ficou mudo. */
    fun toggleMute(): Boolean {
        isMuted = !isMuted
        audioTrack?.setEnabled(!isMuted)
        return isMuted
    }

    /** Alterna entre alto-falante e auscultador; devolve true quando ficou no alto-falante. */
    fun toggleSpeaker(): Boolean {
        isSpeakerOn = !isSpeakerOn
        audioManager.isSpeakerphoneOn = isSpeakerOn
        return isSpeakerOn
    }

    private fun createPeerConnection(): PeerConnection? {
        // Uma conexão anterior que ainda exista é descartada (sem aviso) antes de abrir outra;
        // os candidatos já recebidos para a nova chamada ficam na fila
        releaseConnection()
        val gen = generation

        val factory = try {
            factory(appContext)
        } catch (t: Throwable) {
            Log.e(TAG, "Motor WebRTC indisponível", t)
            post(gen) { callback.onError("Falha ao criar SDP: motor WebRTC indisponível (${t.message})") }
            return null
        }
        val pc = factory.createPeerConnection(iceServers, ConnectionObserver(gen))
        if (pc == null) {
            post(gen) { callback.onError("Falha ao criar SDP: PeerConnection não foi criada") }
            return null
        }
        val source = factory.createAudioSource(MediaConstraints())
        val track = factory.createAudioTrack(AUDIO_TRACK_ID, source)
        track.setEnabled(!isMuted)
        pc.addTrack(track, listOf(STREAM_ID))

        peerConnection = pc
        audioSource = source
        audioTrack = track

        // Áudio de chamada: modo de comunicação, começando no auscultador
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        isSpeakerOn = false
        audioManager.isSpeakerphoneOn = false
        return pc
    }

    /** Libera a conexão atual e o áudio; devolve true se havia uma conexão aberta. */
    private fun releaseConnection(): Boolean {
        val pc = peerConnection
        generation++
        peerConnection = null
        remoteDescriptionSet = false
        try {
            pc?.dispose()
            audioSource?.dispose()
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao liberar a conexão WebRTC", e)
        }
        audioSource = null
        audioTrack = null
        if (pc != null) {
            isMuted = false
            isSpeakerOn = false
            audioManager.isSpeakerphoneOn = false
            audioManager.mode = AudioManager.MODE_NORMAL
        }
        return pc != null
    }

    private fun applyLocalDescription(pc: PeerConnection, gen: Int, sdp: SessionDescription) {
        pc.setLocalDescription(object : SdpAdapter() {
            override fun onSetSuccess() = post(gen) { callback.onLocalDescriptionCreated(sdp) }
            override fun onSetFailure(error: String?) = post(gen) { callback.onError("Falha ao aplicar SDP local: $error") }
        }, sdp)
    }

    private fun onRemoteDescriptionApplied(pc: PeerConnection) {
        remoteDescriptionSet = true
        val queued = pendingRemoteCandidates.toList()
        pendingRemoteCandidates.clear()
        queued.forEach { pc.addIceCandidate(it) }
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private fun post(gen: Int, action: () -> Unit) {
        mainHandler.post { if (gen == generation) action() }
    }

    private inner class ConnectionObserver(private val gen: Int) : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            post(gen) { callback.onIceCandidateGenerated(candidate) }
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            val state = when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> CallState.CONNECTED
                PeerConnection.PeerConnectionState.DISCONNECTED -> CallState.RECONNECTING
                PeerConnection.PeerConnectionState.FAILED -> CallState.ENDED
                else -> return
            }
            post(gen) { callback.onCallStateChanged(state) }
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(dataChannel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    private open class SdpAdapter : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }

    companion object {
        private const val TAG = "WebRTCManager"
        private const val AUDIO_TRACK_ID = "valvavo_audio"
        private const val STREAM_ID = "valvavo_stream"

        @Volatile
        private var sharedFactory: PeerConnectionFactory? = null

        // O motor é iniciado uma vez por processo e reaproveitado pelas chamadas seguintes
        private fun factory(context: Context): PeerConnectionFactory =
            sharedFactory ?: synchronized(this) {
                sharedFactory ?: run {
                    PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
                    )
                    PeerConnectionFactory.builder().createPeerConnectionFactory()
                }.also { sharedFactory = it }
            }
    }
}
