/*
 * Checks the name first, and every other step depends on that check. After the synchronous writes,
 * the IO coroutine holds only copies of the trimmed strings, so later edits to the inputs cannot
 * change what is sent.
 */
package com.valvavo.app.ui.settings

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.remote.ApiService
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Click handler for the edit-profile dialog's save button: copies the trimmed inputs into the
 * displayed state and preferences, then syncs the server and the cached user off the main thread
 * and tells by a toast whether the server saved it.
 */
internal class SaveProfileAction(
    private val prefs: PreferencesManager,
    private val context: Context,
    private val userId: String,
    private val scope: CoroutineScope,
    private val newDisplayNameInput: MutableState<String>,
    private val newBioInput: MutableState<String>,
    private val newPhoneInput: MutableState<String>,
    private val newAvatarUrlInput: MutableState<String>,
    private val displayName: MutableState<String>,
    private val userBio: MutableState<String>,
    private val userPhone: MutableState<String>,
    private val userAvatarUrl: MutableState<String>,
    private val currentAvatarBitmap: MutableState<Bitmap?>,
    private val showEditProfileDialog: MutableState<Boolean>,
    private val apiService: ApiService,
    private val db: AppDatabase
) : () -> Unit {
    override fun invoke() {
        val name = newDisplayNameInput.value.trim()
        val bio = newBioInput.value.trim()
        val phone = newPhoneInput.value.trim()
        val avatar = newAvatarUrlInput.value.trim()
        // A name that is empty after trim, such as "   ", makes the whole save a no-op: no state
        // or prefs change, the dialog stays open and nothing is sent.
        if (name.isNotBlank()) {
            displayName.value = name
            prefs.currentDisplayName = name
            userBio.value = bio
            prefs.userBio = bio
            userPhone.value = phone
            prefs.currentUserPhone = phone
            userAvatarUrl.value = avatar
            // The UI state keeps "" for no avatar, but prefs store null instead.
            prefs.userAvatarUrl = avatar.takeIf { it.isNotBlank() }
            // An empty URL means the avatar was removed, so the bitmap and both cached files go;
            // File.delete returns false for a missing file, and any thrown error is ignored.
            if (avatar.isBlank()) {
                currentAvatarBitmap.value = null
                try {
                    File(context.filesDir, "avatar_current.jpg").delete()
                    File(context.filesDir, "avatar_${userId}.jpg").delete()
                } catch (e: Exception) {}
            }
            // Closing here, before the coroutine starts, hides the dialog before the server
            // answers.
            showEditProfileDialog.value = false
            // Local state is updated first; the server and the cached user are synced in the background.
            scope.launch(Dispatchers.IO) {
                try {
                    // The toast tells whether the server took the change.
                    val response = apiService.updateProfile(
                        mapOf(
                            "displayName" to name,
                            "bio" to bio,
                            "phoneNumber" to phone,
                            "avatarUrl" to avatar
                        )
                    )
                    // The cached user is updated before the status check, so it gets the new name
                    // and avatar even on an HTTP error; bio and phone are not stored there.
                    val existingUser = db.userDao().getCurrentUser()
                    if (existingUser != null) {
                        db.userDao().insertOrUpdate(existingUser.copy(displayName = name, avatarUrl = avatar))
                    }
                    // A status outside 2xx becomes an IOException, so it reaches the same failure
                    // toast as network errors; for example, a 500 gives "HTTP 500".
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code()}")
                    // Toasts must be shown from the main thread, so the code switches off IO here.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "Perfil atualizado com sucesso!", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling scope stops the job instead of showing the
                    // failure toast.
                    throw e
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "Não foi possível salvar o perfil no servidor.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
