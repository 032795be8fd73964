// STAND-IN (tests and local runs only): a plain-JVM replacement for the org.webrtc classes that
// com.valvavo.app.webrtc.WebRTCManager calls. The real library (io.getstream:stream-webrtc-android)
// needs its native engine, which cannot load on a JVM. This file: the factory and the audio
// source/track it hands out; no audio is captured or played.
package org.webrtc

import android.content.Context

class PeerConnectionFactory internal constructor() {

    class InitializationOptions internal constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    fun createPeerConnection(iceServers: List<PeerConnection.IceServer>, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id)

    companion object {
        @JvmStatic
        fun initialize(options: InitializationOptions) {}

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

class MediaConstraints

class AudioSource internal constructor() {
    fun dispose() {}
}

open class MediaStreamTrack internal constructor(val trackId: String) {
    private var isOn = true

    fun enabled(): Boolean = isOn

    fun setEnabled(enable: Boolean): Boolean {
        isOn = enable
        return true
    }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id)

class RtpSender internal constructor(val track: MediaStreamTrack)
