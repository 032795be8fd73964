/*
 * On dispose, releases the shared player and nulls the reference, so another dispose finds nothing
 * to release.
 */
package com.valvavo.app.ui.chat

import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

internal class VideoNoteMediaPlayerDisposable(private val mediaPlayerRef: MutableState<MediaPlayer?>) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        mediaPlayerRef.value?.release()
        mediaPlayerRef.value = null
    }
}
