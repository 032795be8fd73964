/*
 * Decodes a view-once image message's content on the IO dispatcher. It then publishes the bitmap
 * to a Compose state on the main thread.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.util.MediaFileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object ViewOnceBitmapLoader {
    suspend fun load(
        context: Context,
        message: MessageEntity,
        bitmapState: MutableState<Bitmap?>,
    ) = withContext(Dispatchers.IO) {
        // Any exception during decoding is swallowed. The state keeps its previous value, usually
        // null, so observers see no image.
        try {
            val bitmap = MediaFileManager.decodeAndCorrectBitmap(context, message.content)
            withContext(Dispatchers.Main) {
                bitmapState.value = bitmap
            }
        } catch (e: Exception) {
        }
    }
}
