/*
 * Decodes the image behind message.content and stores the bitmap in Compose state.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.util.MediaFileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decodeImageMessageBubble(
    context: Context,
    message: MessageEntity,
    decodedBitmap: MutableState<Bitmap?>,
) {
    // The decode runs on whatever dispatcher the caller uses, since this function does not switch
    // before it.
    val bitmap = MediaFileManager.decodeAndCorrectBitmap(context, message.content)
    // Only the state write is moved to the main thread.
    withContext(Dispatchers.Main) {
        decodedBitmap.value = bitmap
    }
}
