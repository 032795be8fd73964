/*
 * Publishes a photo or video as a status. The file is read off the main thread: images are
 * decoded, shrunk to at most 1280px on the longer side and re-encoded as JPEG, while videos and
 * undecodable files keep their raw bytes. The bytes are Base64-encoded into a data URL and posted
 * with the trimmed caption and the user's avatar and name from preferences. On success the status
 * lists are refetched through loadStatuses, and each outcome is reported with a toast.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.util.Base64
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.StatusDto

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun publishStatusMedia(
    mediaType: String,
    apiService: ApiService,
    caption: String,
    prefs: PreferencesManager,
    context: Context,
    file: File,
    scope: CoroutineScope,
    statusesList: MutableState<List<StatusDto>>,
    activeStatusViewerList: MutableState<List<StatusDto>?>
) {
    val isVideo = mediaType == "video"
    try {
        val base64 = withContext(Dispatchers.IO) {
            if (isVideo) {
                file.readBytes()
            } else {
                // Images are downscaled to at most 1280px and re-encoded as JPEG
                val original = android.graphics.BitmapFactory.decodeFile(file.absolutePath)
                if (original != null) {
                    val maxDim = 1280
                    val w = original.width; val h = original.height
                    val scaled = if (w > maxDim || h > maxDim) {
                        // The ratio comes from the longer side, which keeps the aspect: 4000x3000
                        // gives 1280/4000 = 0.32, so 1280x960.
                        val ratio = maxDim.toFloat() / maxOf(w, h)
                        // The floor of 1 stops a very thin image from collapsing to zero, which
                        // createScaledBitmap rejects: for 5000x2, 2 * 0.256 gives 0, raised to 1.
                        android.graphics.Bitmap.createScaledBitmap(original, (w * ratio).toInt().coerceAtLeast(1), (h * ratio).toInt().coerceAtLeast(1), true)
                    } else original
                    val baos = java.io.ByteArrayOutputStream()
                    // At quality 80 any decodable input, PNG included, becomes JPEG, so it matches
                    // the image/jpeg prefix.
                    scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, baos)
                    baos.toByteArray()
                } else file.readBytes()
            }
        }.let { bytes ->
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
        // Every video is labelled mp4, whatever its real format.
        val mimePrefix = if (isVideo) "data:video/mp4;base64," else "data:image/jpeg;base64,"
        val dataUrl = "$mimePrefix$base64"
        val avatarUrl = prefs.userAvatarUrl
        val displayName = prefs.currentDisplayName ?: prefs.currentUsername ?: "Usuário"
        val response = apiService.createStatus(mapOf(
            "contentType" to (if (isVideo) "video" else "image"),
            "content" to dataUrl,
            "caption" to caption.trim(),
            "avatarUrl" to (avatarUrl ?: ""),
            "displayName" to displayName
        ))
        if (response.isSuccessful) {
            Toast.makeText(context, if (isVideo) "Vídeo publicado no Flash!" else "Foto publicada no Flash!", Toast.LENGTH_SHORT).show()
            // The new status is not added locally; it shows up only once the lists are refetched.
            loadStatuses(scope, apiService, statusesList, activeStatusViewerList)
        } else Toast.makeText(context, "Falha ao publicar Flash", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Erro ao publicar: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
