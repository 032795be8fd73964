package com.valvavo.app.webrtc

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * Eventos que o WebRTCManager entrega a quem conduz a sinalização (CallViewModel).
 * Todos chegam na thread principal.
 */
interface WebRTCCallback {
    fun onCallStateChanged(state: CallState)
    fun onLocalDescriptionCreated(sdp: SessionDescription)
    fun onIceCandidateGenerated(candidate: IceCandidate)
    fun onError(message: String)
}
