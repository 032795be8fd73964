/*
 * Fetches the blocked-user list from the API and stores it in Compose state, then clears the
 * loading flag.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.UserDto

internal suspend fun loadBlockedUsers(
    apiService: ApiService,
    blockedUsersList: MutableState<List<UserDto>>,
    isLoadingBlockedUsers: MutableState<Boolean>
) {
    try {
        val response = apiService.getBlockedUsers()
        // An unsuccessful or empty response keeps the previous list.
        if (response.isSuccessful && response.body() != null) blockedUsersList.value =
            response.body()!!
    } catch (e: Exception) {
    } finally {
        // Runs after success, failure and exceptions alike, so the loading indicator is cleared.
        isLoadingBlockedUsers.value = false
    }
}
