/*
 * Reads the picked audio file fully on the caller's dispatcher and rejects data that is missing or
 * larger than 3 MiB. Accepted data is wrapped as an mp3 data URI, and the file's display name
 * without its extension becomes the title. Both values go to applyPickedStatusAudio on the main
 * thread, and any throwable shows the load-error toast instead.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadStatusAudio(
    context: Context,
    uri: Uri,
    audioBase64: MutableState<String>,
    title: MutableState<String>,
    artist: MutableState<String>,
    albumArt: MutableState<String>,
    caption: MutableState<String>,
    bgColor: MutableState<String>,
    showDialog: MutableState<Boolean>
) {
    try {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        // The limit is 3 * 1024 * 1024 = 3,145,728 bytes, and a stream that could not be opened
        // (null) gets the same too-large toast.
        if (bytes == null || bytes.size > 3 * 1024 * 1024) {
            withContext(Dispatchers.Main) { showMusicFileTooLargeToast(context) }
            return
        }
        val base64 = "data:audio/mp3;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        var name = "Minha Música"
        // The name lookup may fail on its own without aborting the load, in which case the default
        // title is kept.
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // For example, "song.final.mp3" becomes "song.final", while a name with no dot
                    // is kept whole.
                    if (idx >= 0) cursor.getString(idx)?.let { fn ->
                        if (fn.isNotBlank()) name = fn.substringBeforeLast(".")
                    }
                }
            }
        } catch (_: Exception) { /* nome opcional */ }
        withContext(Dispatchers.Main) {
            applyPickedStatusAudio(base64, name, audioBase64, title, artist, albumArt, caption, bgColor, showDialog)
        }
    } catch (_: Throwable) {
        withContext(Dispatchers.Main) { showMusicLoadErrorToast(context) }
    }
}
