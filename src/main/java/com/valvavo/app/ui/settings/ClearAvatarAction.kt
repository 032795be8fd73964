/*
 * Resets the avatar: clears the shown bitmap and both URL inputs, then deletes two cached avatar
 * files in app-private storage, the shared current one and the one keyed by userId.
 */
package com.valvavo.app.ui.settings

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.io.File

internal class ClearAvatarAction(
    private val context: Context,
    private val userId: String,
    private val currentAvatarBitmap: MutableState<Bitmap?>,
    private val newAvatarUrlInput: MutableState<String>,
    private val customWebUrlInput: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        currentAvatarBitmap.value = null
        newAvatarUrlInput.value = ""
        customWebUrlInput.value = ""
        val tempFile = File(context.filesDir, "avatar_current.jpg")
        // Each file is deleted only if present, and a failed delete is not reported.
        if (tempFile.exists()) tempFile.delete()
        val profileFile = File(context.filesDir, "avatar_${userId}.jpg")
        if (profileFile.exists()) profileFile.delete()
    }
}
