/*
 * Saves a cropped avatar and decides which URL to store for it. The bitmap is written to two JPEG
 * files in app storage and the per-user file is uploaded through the API. A non-blank URL from a
 * successful response is used; otherwise the image is embedded as a base64 data URI. The result
 * goes into the caller's Compose states on the main thread, which also closes the adjust dialog. A
 * failure before that update is reported by a toast instead.
 */
package com.valvavo.app.ui.settings

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.ApiService
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun uploadCroppedAvatar(
    context: Context,
    userId: String,
    apiService: ApiService,
    croppedBitmap: Bitmap,
    currentAvatarBitmap: MutableState<Bitmap?>,
    newAvatarUrlInput: MutableState<String>,
    showPhotoAdjustDialog: MutableState<Boolean>,
    bitmapToAdjust: MutableState<Bitmap?>,
) {
    try {
        // The per-user file is the one that gets uploaded; the fixed-name copy is overwritten on
        // every call, so it holds the latest crop whatever the user id.
        val croppedFile = File(context.filesDir, "avatar_$userId.jpg")
        val currentAvatarFile = File(context.filesDir, "avatar_current.jpg")

        // use closes each stream even if compress throws; both files get JPEG quality 85 out of
        // 100.
        FileOutputStream(croppedFile).use { out ->
            croppedBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
        }
        FileOutputStream(currentAvatarFile).use { out ->
            croppedBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
        }

        // Upload failures fall back to an inline data URI below
        var finalUrl: String? = null
        // Any exception from the request, network errors included, is swallowed here so the flow
        // falls through to the data URI instead of the outer error toast. A successful response
        // with a null or blank url counts the same as a failure.
        try {
            val reqFile = croppedFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            val body = MultipartBody.Part.createFormData("file", "avatar_$userId.jpg", reqFile)
            val descBody = "avatars".toRequestBody("text/plain".toMediaTypeOrNull())
            val resp = apiService.uploadMedia(body, descBody)
            if (resp.isSuccessful && resp.body()?.url != null) {
                val serverUrl = resp.body()!!.url
                if (serverUrl.isNotBlank()) {
                    finalUrl = serverUrl
                }
            }
        } catch (_: Exception) {}

        // The inline copy is encoded in memory at quality 80, apart from the files. Base64 grows
        // the data by a third: a 30,000 byte JPEG becomes 40,000 characters, plus the 23-character
        // prefix. NO_WRAP keeps the URI free of newlines.
        val outputStream = ByteArrayOutputStream()
        croppedBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, outputStream)
        val byteArray = outputStream.toByteArray()
        val base64String = android.util.Base64.encodeToString(byteArray, android.util.Base64.NO_WRAP)
        val backendUrl = finalUrl ?: ("data:image/jpeg;base64," + base64String)

        // The state writes and the toast run on the main thread, since Toast needs a Looper thread
        // and the caller may run this on a background dispatcher. Clearing bitmapToAdjust drops
        // the uncropped source once the dialog closes.
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            currentAvatarBitmap.value = croppedBitmap
            newAvatarUrlInput.value = backendUrl
            showPhotoAdjustDialog.value = false
            bitmapToAdjust.value = null
            Toast.makeText(context, "Foto ajustada e pronta!", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Reached when writing the files or building the fallback throws; the adjust dialog stays
        // open and the previous avatar state is kept.
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            Toast.makeText(context, "Erro ao salvar recorte: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
