package com.valvavo.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.MutableState

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private suspend fun CoroutineScope.saveStickerFromUri(
    context: Context,
    uri: Uri,
    onSendSticker: (String) -> Unit,
    onDismiss: () -> Unit,
    customStickerFiles: MutableState<List<File>>
) {
    try {
        val inputStream = context.contentResolver.openInputStream(uri) ?: return
        val bitmap = BitmapFactory.decodeStream(inputStream)
        inputStream.close()
        // Unopenable URIs and undecodable images stop here without saving or calling either
        // callback.
        if (bitmap == null) return

        // Center-crop to a square, then scale to 512x512
        val size = minOf(bitmap.width, bitmap.height)
        // These offsets center the square; a 1200x800 image gives size 800, x 200, y 0.
        val x = (bitmap.width - size) / 2
        val y = (bitmap.height - size) / 2
        val cropped = Bitmap.createBitmap(bitmap, x, y, size, size)
        val sticker = Bitmap.createScaledBitmap(cropped, 512, 512, true)

        val stickersDir = File(context.filesDir, "stickers")
        stickersDir.mkdirs()
        val stickerFile = File(stickersDir, "sticker_${System.currentTimeMillis()}.png")
        val fos = FileOutputStream(stickerFile)
        sticker.compress(Bitmap.CompressFormat.PNG, 100, fos)
        fos.flush()
        fos.close()

        // Compose state and the callbacks are updated on the main thread, while the file work
        // above runs on the caller's dispatcher.
        launch(Dispatchers.Main) {
            // Reload from disk so the new sticker lists first, newest modified file leading.
            customStickerFiles.value = stickersDir.listFiles { f -> f.extension == "png" }
                ?.sortedByDescending { it.lastModified() }
                ?.toList() ?: emptyList()
            onSendSticker(stickerFile.absolutePath)
            onDismiss()
        }
    } catch (e: Exception) {
        Log.e("EmojiStickerSheet", "Erro ao criar figurinha", e)
    }
}
