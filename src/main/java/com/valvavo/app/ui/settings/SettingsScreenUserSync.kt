/*
 * Loads the current user's key data from the local database, refreshes profile fields from the
 * server, then chooses an avatar bitmap for the settings state. Database, network and file work
 * run in the caller's coroutine context, while the profile and bitmap state writes are switched to
 * the Main dispatcher. The avatar is chosen in order: a blank URL clears the bitmap and deletes
 * the cached files; otherwise the per-user cached file is used, then the shared current file, then
 * an inline base64 data URL. Exceptions are swallowed, so any state not reached keeps its previous
 * value.
 */
package com.valvavo.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.remote.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun settingsScreenUserSync(
    db: AppDatabase, userId: String, api: ApiService, prefs: PreferencesManager, context: Context,
    userRecoveryPhrase: MutableState<String>, userPublicKey: MutableState<String>,
    displayName: MutableState<String>, userBio: MutableState<String>, userPhone: MutableState<String>,
    newPhoneInput: MutableState<String>, userAvatarUrl: MutableState<String>, currentAvatarBitmap: MutableState<android.graphics.Bitmap?>
) {
    val currentUser = db.userDao().getCurrentUser()
    // This becomes an empty string when there is no current user or no hash.
    userRecoveryPhrase.value = currentUser?.recoveryKeyHash ?: ""
    // A fixed literal is used when there is no user or it has no public key.
    val effectivePublicKey = currentUser?.publicKey ?: "Chave segura RSA-2048 ativa"
    userPublicKey.value = effectivePublicKey
    // Drops the user's own entry from the local contacts
    if (userId.isNotBlank()) try { db.contactDao().deleteContact(userId) } catch (_: Exception) {}
    if (userId.isNotBlank()) {
        try {
            val profileResponse = api.getUserProfile(userId)
            // A failed or empty response leaves the profile state untouched.
            if (profileResponse.isSuccessful && profileResponse.body() != null) {
                val profile = profileResponse.body()!!
                withContext(Dispatchers.Main) { applyUserDto(profile, prefs, context, userId, displayName, userBio, userPhone, newPhoneInput, userAvatarUrl, currentAvatarBitmap) }
            }
        } catch (_: Exception) { }
    }
    // Preferences take priority over the state value and are read only after the profile step,
    // which receives prefs.
    val freshAvatarUrl = prefs.userAvatarUrl ?: userAvatarUrl.value
    if (freshAvatarUrl.isNullOrBlank()) {
        withContext(Dispatchers.Main) { currentAvatarBitmap.value = null }
        try {
            java.io.File(context.filesDir, "avatar_current.jpg").delete()
            java.io.File(context.filesDir, "avatar_${userId}.jpg").delete()
        } catch (_: Exception) {}
        return
    }
    // Cached avatar files take precedence over an inline data URL
    val userAvatarFile = java.io.File(context.filesDir, "avatar_${userId}.jpg")
    val currentAvatarFile = java.io.File(context.filesDir, "avatar_current.jpg")
    if (userAvatarFile.exists()) {
        val bitmap = android.graphics.BitmapFactory.decodeFile(userAvatarFile.absolutePath)
        if (bitmap != null) withContext(Dispatchers.Main) { currentAvatarBitmap.value = bitmap }
        // This returns even if decoding gives null, which leaves the bitmap unchanged and skips
        // the later sources.
        return
    }
    if (currentAvatarFile.exists()) {
        val bitmap = android.graphics.BitmapFactory.decodeFile(currentAvatarFile.absolutePath)
        if (bitmap != null) withContext(Dispatchers.Main) { currentAvatarBitmap.value = bitmap }
        return
    }
    // Only data URLs are decoded, so any other URL leaves the bitmap as it was.
    if (!freshAvatarUrl.startsWith("data:image/")) return
    try {
        // The text after the first comma is kept, for example "data:image/png;base64,AAAA" becomes
        // "AAAA".
        val clean = if (freshAvatarUrl.contains(",")) freshAvatarUrl.substringAfter(",") else freshAvatarUrl
        val bytes = android.util.Base64.decode(clean, android.util.Base64.DEFAULT)
        val bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        withContext(Dispatchers.Main) { currentAvatarBitmap.value = bitmap }
    } catch (_: Exception) {}
}
