/*
 * Click handler that starts a chat with the contact held in selfContact. It passes that contact's
 * userId, displayName and username to startChatWithUser, along with the shared scope, services,
 * Context and loading flag.
 */
package com.valvavo.app.ui.contacts

import android.content.Context

import androidx.compose.runtime.MutableState

import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService

import kotlinx.coroutines.CoroutineScope

internal class NavigateToSelfChatAction(
    private val selfContact: ContactUiModel?,
    private val scope: CoroutineScope,
    private val onNavigateToChat: (String, String, String) -> Unit,
    private val apiService: ApiService,
    private val context: Context,
    private val db: AppDatabase,
    private val isLoadingState: MutableState<Boolean>,
) : Function0<Unit> {
  public override operator fun invoke() {
    // With no selfContact, invoking the handler does nothing.
    if (selfContact != null) {
      startChatWithUser(scope = scope, onNavigateToChat = onNavigateToChat, apiService = apiService, context = context, db = db, isLoadingState = isLoadingState, userId = selfContact.userId, displayName = selfContact.displayName,
          username = selfContact.username, null)
    }
  }
}
