/*
 * Copies an image picked by URI into app-private storage as a per-conversation wallpaper file,
 * stores its absolute path through PreferencesManager, then updates the wallpaper state and shows
 * a success toast. Any exception raised along the way ends in an error toast instead.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.PreferencesManager
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveChatWallpaper(
    context: Context,
    conversationId: String,
    uri: Uri,
    prefs: PreferencesManager,
    currentWallpaper: MutableState<String?>,
) {
    try {
        // mkdirs result is ignored; an already existing directory is fine.
        val wallpaperDir = File(context.filesDir, "wallpapers").also { it.mkdirs() }
        // The millisecond timestamp gives each save a new file, e.g. wp_c1_<millis>.jpg.
        val wallpaperFile = File(wallpaperDir, "wp_${conversationId}_${System.currentTimeMillis()}.jpg")
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(wallpaperFile).use { output ->
                input.copyTo(output)
            }
        }
        val path = wallpaperFile.absolutePath
        prefs.setChatWallpaper(conversationId, path)
        // Compose state and Toast are touched only on Main, while the file copy runs on the
        // caller's dispatcher.
        withContext(Dispatchers.Main) {
            currentWallpaper.value = path
            Toast.makeText(context, "Papel de parede atualizado!", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "Erro ao carregar imagem", Toast.LENGTH_SHORT).show()
        }
    }
}
