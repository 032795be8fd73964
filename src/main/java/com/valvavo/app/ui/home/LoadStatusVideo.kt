/*
 * Turns a status's video content into a playable Uri held in Compose state. Data URLs are saved to
 * a local file, web URLs are parsed as they are, and any other content clears the Uri.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.model.StatusDto
import com.valvavo.app.util.MediaFileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resolve a URI do vídeo do status: salva o data URL em arquivo local, ou usa a URL. */
internal suspend fun loadStatusVideo(
    videoContent: String,
    context: Context,
    pageStatus: StatusDto,
    videoUri: MutableState<Uri?>,
) {
    try {
        // There is no dispatcher switch here, so the file save runs in the caller's context. For
        // example, status id 7 saves to status_vid_7.mp4.
        if (videoContent.startsWith("data:video/")) {
            val localFile = MediaFileManager.saveBase64ToLocalFile(
                context, videoContent, "status_vid_${pageStatus.id}.mp4",
            )
            withContext(Dispatchers.Main) {
                // If saving yields no file, the Uri becomes null.
                videoUri.value = localFile?.let { Uri.fromFile(it) }
            }
        } else if (videoContent.startsWith("http://") || videoContent.startsWith("https://")) {
            withContext(Dispatchers.Main) {
                videoUri.value = Uri.parse(videoContent)
            }
        } else {
            withContext(Dispatchers.Main) { videoUri.value = null }
        }
    } catch (t: Throwable) {
        Log.e("StatusViewer", "Erro ao carregar video", t)
    }
}
