/*
 * Pulls a preview frame from a message's video and publishes it to a Compose state on the main
 * thread. A local file path is read directly. Other content is base64-decoded into a per-message
 * cache file and read from there. Any failure leaves the state unchanged.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64

import androidx.compose.runtime.MutableState

import com.valvavo.app.data.local.entity.MessageEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadVideoThumbnail(message: MessageEntity, context: Context, thumbnailBitmap: MutableState<Bitmap?>) {
    val retriever = android.media.MediaMetadataRetriever()
    try {
        if (com.valvavo.app.util.MediaFileManager.isLocalFilePath(message.content)) {
            retriever.setDataSource(message.content.removePrefix("file://"))
        } else {
            // Content is base64, optionally prefixed by a data URI header
            val videoData = Base64.decode(
                message.content.substringAfter(","),
                Base64.DEFAULT
            )
            // The name depends only on the message id, so a repeat call overwrites the same file.
            java.io.File(context.cacheDir, "thumb_${message.id}.mp4")
                .outputStream().use { fos -> fos.write(videoData) }
            retriever.setDataSource(
                java.io.File(context.cacheDir, "thumb_${message.id}.mp4").absolutePath
            )
        }
        // Asks for the sync frame closest to one second (the time is in microseconds), and falls
        // back to any frame if that returns null.
        val bitmap = retriever.getFrameAtTime(
            1_000_000,
            android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC
        ) ?: retriever.getFrameAtTime()
        withContext(Dispatchers.Main) {
            thumbnailBitmap.value = bitmap
        }
        // All exceptions are swallowed and the bitmap stays unchanged; the retriever is released
        // in every case.
    } catch (_: Exception) {
    } finally {
        retriever.release()
    }
}
