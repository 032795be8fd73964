/*
 * Wraps the add-contact suspend function in a no-argument callback for a click handler, and each
 * call launches its own coroutine in the given scope.
 */
package com.valvavo.app.ui.contacts

import android.content.Context

import androidx.compose.runtime.MutableState

import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun addContactLauncher(
    scope: CoroutineScope, apiService: ApiService, context: Context,
    isAddingContact: MutableState<Boolean>, newContactUsername: MutableState<String>,
    showAddContactDialog: MutableState<Boolean>, isLoading: MutableState<Boolean>,
    db: AppDatabase, serverContacts: MutableState<List<ContactUiModel>>,
    onNavigateToChat: (String, String, String) -> Unit
): () -> Unit = {
    scope.launch {
        // The scope is also forwarded because addContactCoroutine passes it on to loadContacts and
        // startChatWithUser.
        addContactCoroutine(apiService, context, isAddingContact, newContactUsername,
            showAddContactDialog, scope, isLoading, db, serverContacts, onNavigateToChat)
    }
}
