/*
 * Renders the row at index i of the contacts list by building its start-chat, edit and delete
 * callbacks from shared state and passing them to ContactRowItem. The edit and delete actions are
 * remembered per contact, while the start-chat action is built anew on each call.
 */
package com.valvavo.app.ui.contacts

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService
import kotlinx.coroutines.CoroutineScope

/**
 * Row content for the contacts list. Edit and delete actions are only
 * offered for contacts other than the current user.
 */
internal class ItemContentLambda(
    private val items: List<ContactUiModel>,
    private val scope: CoroutineScope,
    private val onNavigateToChat: (String, String, String) -> Unit,
    private val apiService: com.valvavo.app.data.remote.ApiService,
    private val context: Context,
    private val db: AppDatabase,
    private val isLoading: MutableState<Boolean>,
    private val contactToEdit: MutableState<ContactUiModel?>,
    private val editNicknameText: MutableState<String>,
    private val contactToDelete: MutableState<ContactUiModel?>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        i: Int
    ) {
        // The index must lie within items; List.get throws for an index out of range.
        val contact = this.items[i]
        val onStartChat = ContactStartChatAction(
            contact, scope, onNavigateToChat,
            apiService, context, db, isLoading
        )

        // For an entry with isSelf set, onEdit stays null, so the row gets no edit callback.
        val onEdit = if (!contact.isSelf) {
            // Keyed on contact, so the same action instance is reused across recompositions until
            // the contact value changes.
            remember(contact) {
                ContactEditAction(contact, contactToEdit, editNicknameText)
            }
        } else null

        // Same rule as onEdit: isSelf entries get a null delete callback.
        val onDelete = if (!contact.isSelf) {
            remember(contact) {
                ContactDeleteAction(contact, contactToDelete)
            }
        } else null

        ContactRowItem(contact, onStartChat, onEdit, onDelete)
    }
}
