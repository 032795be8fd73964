/*
 * Bundles one contact with the coroutine scope, navigation callback, API service, context,
 * database and loading flag, so that invoking it forwards everything to startChatWithUser with the
 * contact's userId, displayName, username and avatarUrl. As a Function0 it gives the row a plain
 * callback object in place of a lambda.
 */
package com.valvavo.app.ui.contacts

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService
import kotlinx.coroutines.CoroutineScope

/** Stable zero-arg lambda for contact item start-chat action. */
internal class ContactStartChatAction(
    private val contact: ContactUiModel,
    private val scope: CoroutineScope,
    private val onNavigateToChat: (String, String, String) -> Unit,
    private val apiService: ApiService,
    private val context: android.content.Context,
    private val db: AppDatabase,
    private val isLoading: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke(): Unit =
        startChatWithUser(
            scope, onNavigateToChat, apiService = apiService,
            context, db, isLoading, contact.userId, contact.displayName,
            contact.username, contact.avatarUrl
        )
}
