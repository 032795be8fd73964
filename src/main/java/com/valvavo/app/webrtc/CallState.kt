package com.valvavo.app.webrtc

/** Estado de uma chamada de voz, do ponto de vista deste aparelho. */
enum class CallState {
    IDLE,
    RINGING,
    CONNECTED,
    RECONNECTING,
    ENDED
}
