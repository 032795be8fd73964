/*
 * Decodes a status image on the IO dispatcher and publishes the bitmap into Compose state that the
 * caller observes. If decoding throws, the error is only logged and the state keeps its previous
 * value.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableState
import com.valvavo.app.util.MediaFileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodifica a imagem do status em bitmap, sem bloquear a UI. */
internal suspend fun loadStatusBitmap(
    context: Context,
    imageContent: String,
    decodedBitmap: MutableState<Bitmap?>,
) {
    withContext(Dispatchers.IO) {
        try {
            val bitmap = MediaFileManager.decodeAndCorrectBitmap(context, imageContent)
            // The state write is switched back to Main so that Compose state changes from the UI
            // thread.
            withContext(Dispatchers.Main) { decodedBitmap.value = bitmap }
        } catch (t: Throwable) {
            Log.e("StatusViewer", "Erro ao decodificar imagem", t)
        }
    }
}
