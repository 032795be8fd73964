/*
 * Saves the trimmed dialog input either as a group's title or as a contact's custom name,
 * depending on isGroup. Blank input is ignored. Otherwise the dialog closes and the on-screen
 * Compose state is updated before anything is persisted. Local database rows and the server are
 * then updated on the IO dispatcher. The shared MutableState holders tie this action to the dialog
 * and the screen that display them.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.entity.ContactEntity
import com.valvavo.app.data.remote.model.UserDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class EditNicknameSaveAction(
    private val isGroup: Boolean,
    private val scope: CoroutineScope,
    private val app: ValvaVoApp,
    private val otherUserId: String,
    private val editNicknameInput: MutableState<String>,
    private val showEditNicknameDialog: MutableState<Boolean>,
    private val currentGroupTitle: MutableState<String>,
    private val conversationId: String,
    private val context: Context,
    private val localCustomName: MutableState<String?>,
    private val otherUsername: String,
    private val otherAvatarUrl: String,
    private val userProfile: MutableState<UserDto?>
) : Function0<Unit> {
    override fun invoke() {
        val name = editNicknameInput.value.trim()
        // Blank input returns early, so the dialog stays open.
        if (name.isBlank()) return
        showEditNicknameDialog.value = false
        if (isGroup) {
            // The title is shown at once and is not reverted if the later writes fail.
            currentGroupTitle.value = name
            scope.launch(Dispatchers.IO) {
                try {
                    // If there is no local conversation row, only the server update runs.
                    app.database.conversationDao().getConversationById(conversationId)?.let { conv ->
                        app.database.conversationDao().insertOrUpdate(conv.copy(groupTitle = name))
                    }
                    app.apiClient.apiService.updateGroup(conversationId, mapOf("title" to name))
                    withContext(Dispatchers.Main) { showGroupNameUpdatedToast(context) }
                } catch (e: Exception) {
                    // Any failure, local or remote, lands here and skips the remaining steps; for
                    // example, a database error means the server is never called.
                    withContext(Dispatchers.Main) { Toast.makeText(context, "Erro ao atualizar nome: ${e.message}", Toast.LENGTH_SHORT).show() }
                }
            }
        } else {
            // The name is set on screen and in preferences on the calling thread, before the
            // background writes.
            localCustomName.value = name
            app.preferencesManager.setContactCustomName(otherUserId, name)
            scope.launch {
                withContext(Dispatchers.IO) {
                    try {
                        app.database.conversationDao().updateOtherDisplayName(otherUserId, name)
                        // This rewrites the current conversation's row in addition to the bulk
                        // per-user update above.
                        app.database.conversationDao().getConversationById(conversationId)?.let { conv ->
                            app.database.conversationDao().insertOrUpdate(conv.copy(otherDisplayName = name))
                        }
                        val existingByUser = app.database.contactDao().getContactByUserId(otherUserId)
                        if (existingByUser != null) {
                            // Only customName changes on the existing contact; its other fields
                            // are kept.
                            app.database.contactDao().insertContact(existingByUser.copy(customName = name))
                        } else {
                            // The new contact is built positionally from the user id twice, the
                            // username, the name, the avatar URL and null.
                            app.database.contactDao().insertContact(ContactEntity(otherUserId, otherUserId, otherUsername, name, otherAvatarUrl, null))
                        }
                    } catch (_: Exception) { }
                    // Keeping this in a separate try means a failed local write still sends the
                    // nickname to the server; both failures are ignored silently.
                    try {
                        app.apiClient.apiService.updateContact(otherUserId, mapOf("nickname" to name))
                    } catch (_: Exception) { }
                }
                // This runs on the scope's own dispatcher after the IO block, even when the writes
                // failed; a null profile stays null.
                userProfile.value = userProfile.value?.copy(customName = name)
                Toast.makeText(context, "Nome atualizado", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
