/*
 * Turns a view-once video message into a playable file on the IO dispatcher and publishes it to a
 * Compose state on the main thread. The content is either a local path, used in place, or a Base64
 * payload that is written to the cache directory as an .mp4.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.util.MediaFileManager
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object ViewOnceVideoLoader {
    suspend fun load(
        context: Context,
        message: MessageEntity,
        videoFile: MutableState<File?>,
    ) = withContext(Dispatchers.IO) {
        try {
            val file = if (MediaFileManager.isLocalFilePath(message.content)) {
                File(message.content.removePrefix("file://"))
            } else {
                // Content may carry a data URI prefix before the Base64 payload
                val bytes = Base64.decode(
                    if (message.content.contains(",")) message.content.substringAfter(",") else message.content,
                    Base64.DEFAULT
                )
                // The name uses the first eight characters of the message id, or the whole id if
                // it is shorter. Messages that share that prefix write to the same cache file.
                File(context.cacheDir, "vo_${message.id.take(8)}.mp4").also { target ->
                    FileOutputStream(target).use { stream -> stream.write(bytes) }
                }
            }
            withContext(Dispatchers.Main) {
                videoFile.value = file
            }
        } catch (e: Exception) {
        }
    }
}
