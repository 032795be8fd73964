// STAND-IN (tests and local runs only): a plain-JVM replacement for the org.webrtc classes that
// com.valvavo.app.webrtc.WebRTCManager calls; the real engine is native and cannot load on a JVM.
// This file: the peer connection and its session descriptions and ICE candidates. It creates an
// offer/answer text, follows the signaling states, gathers one local host candidate after the
// local description is set and, once both descriptions are set, reports the ICE and connection
// states as CONNECTED through the observer, the way the real engine does. close() reports CLOSED.
// Everything runs synchronously on the calling thread; no network and no media.
package org.webrtc

class PeerConnection internal constructor(private val observer: Observer) {

    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onConnectionChange(newState: PeerConnectionState)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
    }

    class IceServer internal constructor(
        @JvmField val urls: List<String>,
        @JvmField val username: String,
        @JvmField val password: String
    ) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String): Builder = apply { this.username = username }
            fun setPassword(password: String): Builder = apply { this.password = password }
            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(uri: String): Builder = Builder(listOf(uri))
        }
    }

    private var signalingState = SignalingState.STABLE
    private var localDescription: SessionDescription? = null
    private var remoteDescription: SessionDescription? = null
    private var connected = false
    private val id = nextId++

    /** Candidates accepted through addIceCandidate, for tests to inspect. */
    val remoteCandidates = mutableListOf<IceCandidate>()

    /**
     * Constraints are ignored and the offer always has one audio section, whereas the library's
     * offer follows the constraints and added tracks, for example adding video.
     */
    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        if (signalingState == SignalingState.CLOSED) return sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.")
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdpText("actpass")))
    }

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            return sdpObserver.onCreateFailure("CreateAnswer called in wrong state: $signalingState")
        }
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdpText("active")))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        val next = nextState(sdp.type, local = true)
            ?: return sdpObserver.onSetFailure("Failed to set local ${sdp.type.name.lowercase()} sdp: Called in wrong state: $signalingState")
        localDescription = sdp
        changeSignaling(next)
        sdpObserver.onSetSuccess()
        // One loopback host candidate comes on each call, whereas the library gathers real
        // candidates from the network interfaces and ICE servers.
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:$id 1 udp 2122260223 127.0.0.1 ${50000 + id} typ host"))
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        connectIfReady()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        // Only the "v=0" start is checked, whereas the library parses the whole description.
        if (!sdp.description.startsWith("v=0")) {
            return sdpObserver.onSetFailure("Failed to set remote ${sdp.type.name.lowercase()} sdp: Failed to parse SessionDescription.")
        }
        val next = nextState(sdp.type, local = false)
            ?: return sdpObserver.onSetFailure("Failed to set remote ${sdp.type.name.lowercase()} sdp: Called in wrong state: $signalingState")
        remoteDescription = sdp
        changeSignaling(next)
        sdpObserver.onSetSuccess()
        connectIfReady()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remoteDescription == null || signalingState == SignalingState.CLOSED) return false
        remoteCandidates.add(candidate)
        return true
    }

    /**
     * The track is only wrapped and streamIds is ignored, whereas the library attaches the track
     * to the connection.
     */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender =
        RtpSender(track)

    fun close() {
        if (signalingState == SignalingState.CLOSED) return
        changeSignaling(SignalingState.CLOSED)
        observer.onIceConnectionChange(IceConnectionState.CLOSED)
        observer.onConnectionChange(PeerConnectionState.CLOSED)
    }

    fun dispose() = close()

    /**
     * PRANSWER and ROLLBACK always fail here, whereas the library accepts them in the matching
     * states.
     */
    private fun nextState(type: SessionDescription.Type, local: Boolean): SignalingState? = when {
        type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE ->
            if (local) SignalingState.HAVE_LOCAL_OFFER else SignalingState.HAVE_REMOTE_OFFER
        type == SessionDescription.Type.ANSWER && signalingState == (if (local) SignalingState.HAVE_REMOTE_OFFER else SignalingState.HAVE_LOCAL_OFFER) ->
            SignalingState.STABLE
        else -> null
    }

    private fun changeSignaling(state: SignalingState) {
        signalingState = state
        observer.onSignalingChange(state)
    }

    /**
     * No ICE checks and no remote candidates are needed here, whereas the library reaches
     * CONNECTED only after ICE checks succeed.
     */
    private fun connectIfReady() {
        if (connected || localDescription == null || remoteDescription == null || signalingState != SignalingState.STABLE) return
        connected = true
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        observer.onConnectionChange(PeerConnectionState.CONNECTING)
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    private fun sdpText(setup: String): String =
        "v=0\r\no=- ${1000 + id} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n" +
            "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=setup:$setup\r\n" +
            "a=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n"

    companion object {
        private var nextId = 1
    }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String) {
    override fun toString(): String = "$sdpMid:$sdpMLineIndex:$sdp"
}
