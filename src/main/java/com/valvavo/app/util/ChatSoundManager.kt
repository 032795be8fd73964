package com.valvavo.app.util

import android.media.MediaPlayer

/**
 * Sons tocados dentro da conversa. stopAll() para e libera todos os que ainda estiverem tocando
 * (chamado quando a conversa é fechada).
 */
object ChatSoundManager {

    private val activePlayers = mutableSetOf<MediaPlayer>()

    @Synchronized
    fun stopAll() {
        activePlayers.forEach { player ->
            try {
                player.stop()
            } catch (_: Exception) {}
            player.release()
        }
        activePlayers.clear()
    }
}
