/*
 * Blocks a contact when invoked. It first marks the user blocked in local preferences, then sends
 * the block request to the server on an IO coroutine and reloads the blocked-users list into the
 * shared Compose state on the main thread. Because it implements () -> Unit, an instance can be
 * passed wherever a no-argument callback is expected.
 */
package com.valvavo.app.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.UserDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BlockContactAction(private val prefs: PreferencesManager, private val contactItem: ManageContactUiItem, private val scope: CoroutineScope, private val context: Context, private val apiService: ApiService, private val blockedUsersList: MutableState<List<UserDto>>) : () -> Unit {
    override fun invoke() {
        // The local flag is set before any network call, so the contact stays blocked locally even
        // if the request fails.
        prefs.setUserBlocked(contactItem.userId, true)
        scope.launch(Dispatchers.IO) {
            try {
                // Send both blockedUserId and targetUserId with the same user id
                val requestBody = mapOf(
                    "blockedUserId" to contactItem.userId,
                    "targetUserId" to contactItem.userId
                )
                // The result of blockUser is not checked, so the list below is reloaded whether or
                // not the block succeeded.
                apiService.blockUser(requestBody)
                val freshResponse = apiService.getBlockedUsers()
                if (freshResponse.isSuccessful && freshResponse.body() != null) {
                    // The Compose state is written on the main dispatcher.
                    withContext(Dispatchers.Main) {
                        blockedUsersList.value = freshResponse.body()!!
                    }
                }
            } catch (e: Exception) {
                // Ignore error; the local blocked flag is already set
            }
        }
        // The toast runs right after launch, before the request finishes, so it shows even when
        // the server call fails.
        Toast.makeText(context, "Contato bloqueado", Toast.LENGTH_SHORT).show()
    }
}
