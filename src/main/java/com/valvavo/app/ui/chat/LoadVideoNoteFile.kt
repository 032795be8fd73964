package com.valvavo.app.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.valvavo.app.data.local.entity.MessageEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadVideoNoteFile(message: MessageEntity, context: Context, videoFile: MutableState<java.io.File?>): Unit {
    try {
        // Local files are used directly; other content is decoded into a cache file.
        val file = if (com.valvavo.app.util.MediaFileManager.isLocalFilePath(message.content)) {
            java.io.File(message.content.removePrefix("file://"))
        } else {
            // Content is base64, optionally prefixed by a data URI header
            val bytes = android.util.Base64.decode(
                message.content.substringAfter(","),
                android.util.Base64.DEFAULT
            )
            // The whole id names the file, so each message has its own.
            val f = java.io.File(context.cacheDir, "vn_${message.id}.mp4")
            f.outputStream().use { it.write(bytes) }
            f
        }
        // Any failure is swallowed and leaves videoFile unchanged.
        withContext(Dispatchers.Main) { videoFile.value = file }
    } catch (_: Exception) {}
}
