/*
 * Publishes an image status. Invoking it launches a coroutine in the given scope, which sends the
 * shared Base64 image and trimmed caption to createStatus, along with the avatar and name from
 * preferences. The posting flag stays on for the whole request and is reset in finally however the
 * request ends. On success it closes the dialog, clears the image and caption, shows a toast and
 * reloads the statuses. Failures only show a toast and keep the draft.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.StatusDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PostImageStatusAction(
    private val scope: CoroutineScope,
    private val apiService: ApiService,
    private val prefs: PreferencesManager,
    private val context: Context,
    private val isPostingStatus: MutableState<Boolean>,
    private val newImageStatusBase64: MutableState<String>,
    private val newImageStatusCaption: MutableState<String>,
    private val showCreateImageStatusDialog: MutableState<Boolean>,
    private val statusesList: MutableState<List<StatusDto>>,
    private val activeStatusViewerList: MutableState<List<StatusDto>?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            isPostingStatus.value = true
            try {
                // The display name falls back from the display name to the username, then to a
                // fixed placeholder. A missing avatar is sent as an empty string rather than
                // omitted.
                val request = mapOf(
                    "contentType" to "image",
                    "content" to newImageStatusBase64.value,
                    "caption" to newImageStatusCaption.value.trim(),
                    "avatarUrl" to (prefs.userAvatarUrl ?: ""),
                    "displayName" to (prefs.currentDisplayName ?: prefs.currentUsername ?: "Usuário")
                )
                val res = apiService.createStatus(request)
                if (res.isSuccessful) {
                    showCreateImageStatusDialog.value = false
                    newImageStatusBase64.value = ""
                    newImageStatusCaption.value = ""
                    Toast.makeText(context, "Foto publicada no Flash!", Toast.LENGTH_SHORT).show()
                    // The reload runs only after the draft state is cleared, and it runs in the
                    // same scope.
                    loadStatuses(scope, apiService, statusesList, activeStatusViewerList)
                } else {
                    Toast.makeText(context, "Falha ao publicar Flash", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Erro: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
            } finally {
                isPostingStatus.value = false
            }
        }
    }
}
