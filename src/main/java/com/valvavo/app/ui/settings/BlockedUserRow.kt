/*
 * Renders one blocked contact as a row with an avatar, a display name, a handle and an unblock
 * button. Pressing the button starts the server unblock on the IO dispatcher and, without waiting
 * for it, clears the local blocked flag in prefs. It then drops the user from the shared list
 * state and shows a toast. The caller owns that list state, so replacing its value is what removes
 * this row on recomposition.
 */
package com.valvavo.app.ui.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.UserDto
import com.valvavo.app.ui.common.UserAvatarView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun BlockedUserRow(
    user: UserDto,
    scope: CoroutineScope,
    prefs: PreferencesManager,
    context: Context,
    apiService: ApiService,
    blockedUsersList: MutableState<List<UserDto>>
) {
    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The display name is displayName if it is not blank, else username if it is not blank,
        // else "Usuário". For example, a displayName of " " with username "ana" gives "ana". The
        // same name feeds both the avatar and the bold title.
        val name = user.displayName?.takeIf { it.isNotBlank() } ?: user.username.takeIf { it.isNotBlank() } ?: "Usuário"
        UserAvatarView(displayName = name, avatarUrl = user.avatarUrl, size = 40.dp, fontSize = 16.sp)
        Spacer(Modifier.width(10.dp))
        // Weight 1f makes the name column take the leftover width, which pushes the button to the
        // row's end.
        Column(Modifier.weight(1f)) {
            Text(name, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // A blank username shows the literal "@ID", not the user's id.
            Text("@${user.username.ifBlank { "ID" }}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Button(
            onClick = {
                // Server call is best effort; the local block state is cleared regardless
                scope.launch(Dispatchers.IO) {
                    // Any exception is discarded and the call is not retried, so a failure leaves
                    // no trace for the user.
                    try { apiService.unblockUser(user.id) } catch (_: Exception) {}
                }
                prefs.setUserBlocked(user.id, false)
                blockedUsersList.value = blockedUsersList.value.filter { it.id != user.id }
                Toast.makeText(context, "Contato desbloqueado", Toast.LENGTH_SHORT).show()
            },
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
        ) { Text("Desbloquear", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp) }
    }
}
