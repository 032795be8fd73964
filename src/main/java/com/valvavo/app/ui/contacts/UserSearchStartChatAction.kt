/*
 * Wraps one search result so that invoking it forwards the scope, navigation callback, API
 * service, context, database and loading flag to startChatWithUser. The id, username and avatarUrl
 * come from the UserDto, while the display name is the separately supplied name, not a field of
 * the DTO.
 */
package com.valvavo.app.ui.contacts

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.UserDto
import kotlinx.coroutines.CoroutineScope

/**
 * Stable start-chat callback for a user found by search.
 */
internal class UserSearchStartChatAction(
    private val user: UserDto,
    private val name: String,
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
            context, db, isLoading, user.id, name,
            user.username, user.avatarUrl
        )
}
