/*
 * Toggles a music-status preview whose state lives in shared Compose state: it pauses a playing
 * player, resumes an existing one, or builds one on first play. A source starting with "http" is
 * streamed. Any other source is read as base64, decoded to a cache file and played from there.
 * previewPlayer holds the single player reused across taps.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.media.MediaPlayer
import android.util.Base64
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream

internal class PreviewToggleAction(
    private val context: Context,
    private val isPlayingPreview: MutableState<Boolean>,
    private val previewPlayer: MutableState<MediaPlayer?>,
    private val newMusicStatusAudioBase64: MutableState<String>
) : Function0<Unit> {
  override operator fun invoke() {
        if (isPlayingPreview.value) {
            previewPlayer.value?.pause()
            isPlayingPreview.value = false
        } else {
            if (previewPlayer.value == null) {
                try {
                    // For an http source the flag is set only in the prepared listener, so the
                    // method returns before playback starts.
                    if (newMusicStatusAudioBase64.value.startsWith("http")) {
                        previewPlayer.value = MediaPlayer().apply {
                            setDataSource(newMusicStatusAudioBase64.value)
                            setOnCompletionListener { isPlayingPreview.value = false }
                            setOnPreparedListener { it.start(); isPlayingPreview.value = true }
                            prepareAsync()
                        }
                        return
                    }
                    
                    // Assume base64
                    val file = File(context.cacheDir, "preview_music_status.mp3")
                    // Only the text after the first comma is decoded, so "prefix,AAAA" gives
                    // "AAAA". Without a comma, the whole string is decoded.
                    val base64String = if (newMusicStatusAudioBase64.value.contains(",")) newMusicStatusAudioBase64.value.substringAfter(",") else newMusicStatusAudioBase64.value
                    val audioBytes = Base64.decode(base64String, Base64.DEFAULT)
                    // The same cache file is overwritten each time a player is built from base64.
                    FileOutputStream(file).use { it.write(audioBytes) }

                    // A player that cannot play the data is released before the error toast.
                    previewPlayer.value = MediaPlayer().apply {
                        try {
                            setDataSource(file.absolutePath)
                            setOnCompletionListener { isPlayingPreview.value = false }
                            prepare()
                            start()
                        } catch (e: Exception) {
                            release()
                            throw e
                        }
                    }
                    isPlayingPreview.value = true
                } catch (e: Exception) {
                    Toast.makeText(context, "Erro ao reproduzir pr\u00e9via", Toast.LENGTH_SHORT).show()
                }
            } else {
                // Reusing the existing player means the source is fetched or decoded only once.
                previewPlayer.value?.start()
                isPlayingPreview.value = true
            }
        }
    }
}
