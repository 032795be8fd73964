/*
 * Fetches a user's profile and the blocked-user list, then records the profile and whether that
 * user is blocked.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.UserDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadContactProfile(
    app: ValvaVoApp,
    otherUserId: String,
    userProfile: MutableState<UserDto?>,
    isContactBlocked: MutableState<Boolean>,
) {
    try {
        val r = app.apiClient.apiService.getUserProfile(otherUserId)
        if (r.isSuccessful && r.body() != null) userProfile.value = r.body()
    } catch (_: Exception) { }
    // Each request has its own try, so a failed profile fetch still lets the block check run.
    try {
        val r = app.apiClient.apiService.getBlockedUsers()
        if (r.isSuccessful && r.body() != null) {
            // True only if some blocked user's id matches; an empty list gives false.
            val blocked = r.body()!!.any { u -> u.id == otherUserId }
            app.preferencesManager.setUserBlocked(otherUserId, blocked)
            withContext(Dispatchers.Main) { SetContactBlocked(blocked, isContactBlocked)() }
        }
    } catch (_: Exception) { }
}
