/*
 * Lays out the participant part of a group profile inside the caller's Column: a header with the
 * count, an optional settings button, a loading bar, an optional add row, and one row per member.
 * Everything is driven by MutableState that the caller owns. Taps here only set values such as
 * showGroupSettingsDialog, selectedMemberForAction or memberToRemove, or hand state to
 * OpenAddMembersClick; no dialog is drawn here. The current user is found by comparing each member
 * id with preferencesManager.currentUserId.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.GroupMemberDto
import com.valvavo.app.ui.common.UserAvatarView
import com.valvavo.app.ui.contacts.ContactUiModel
import com.valvavo.app.ui.theme.DangerRed
import kotlinx.coroutines.CoroutineScope

/**
 * Participantes do grupo: contagem, configurações (só administradores), adicionar (conforme a
 * permissão do grupo) e a lista; tocar em outro participante abre as ações sobre ele.
 */
@Composable
internal fun ColumnScope.GroupMembersCardContent(
    isCurrentUserAdmin: Boolean,
    adminOnlyAddMembers: Boolean,
    app: ValvaVoApp,
    groupMembers: MutableState<List<GroupMemberDto>>,
    isLoadingMembers: MutableState<Boolean>,
    showGroupSettingsDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    contactsToSelect: MutableState<List<ContactUiModel>>,
    selectedMemberIdsToAdd: MutableState<Set<String>>,
    showAddMembersDialog: MutableState<Boolean>,
    context: Context,
    conversationId: String,
    selectedMemberForAction: MutableState<GroupMemberDto?>,
    memberToRemove: MutableState<GroupMemberDto?>
) {
    val prefs = app.preferencesManager
    val myId = prefs.currentUserId
    // Reading groupMembers.value here makes the card recompose when the list is replaced. The
    // header count is the raw size of the list, the current user included.
    val members = groupMembers.value
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("${members.size} participantes", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // Only admins see the settings button, which just sets showGroupSettingsDialog.
        if (isCurrentUserAdmin) {
            IconButton(onClick = { showGroupSettingsDialog.value = true }) {
                Icon(Icons.Default.Settings, contentDescription = "Configurações do grupo", tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
    // The bar appears above the list while loading, and the previous list stays visible below it.
    if (isLoadingMembers.value) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 16.dp))
    // The add row shows when adding is open to everyone or when the current user is an admin. It
    // is hidden only for a non-admin in a group where only admins may add.
    if (!adminOnlyAddMembers || isCurrentUserAdmin) {
        // The click handler is an OpenAddMembersClick built with the scope, app, current members,
        // contact list, selection set and dialog flag.
        Row(
            Modifier.fillMaxWidth()
                .clickable(onClick = OpenAddMembersClick(scope, app, groupMembers, contactsToSelect, selectedMemberIdsToAdd, showAddMembersDialog, context))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primary, modifier = Modifier.size(40.dp)) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.PersonAdd, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimary)
                }
            }
            Spacer(Modifier.width(12.dp))
            Text("Adicionar participantes", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
        }
    }
    // Administradores primeiro, depois por nome.
    members.sortedWith(compareByDescending<GroupMemberDto> { it.isAdmin }.thenBy { it.displayName.lowercase() }).forEach { member ->
        val isMe = member.id == myId
        // Rows follow a sorted copy, so groupMembers keeps its own order. Sorting descending on
        // isAdmin puts admins first, and the lowercased name makes the tie order case-insensitive.
        // The current user's row ignores taps; any other row sets selectedMemberForAction.
        Row(
            Modifier.fillMaxWidth()
                .clickable(enabled = !isMe) { selectedMemberForAction.value = member }
                .padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            UserAvatarView(avatarUrl = member.avatarUrl, displayName = member.displayName, size = 40.dp, fontSize = 16.sp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // Name choice: "Você" for the current user, else the custom name saved for that
                // member id, else the server displayName.
                Text(if (isMe) "Você" else prefs.getContactCustomName(member.id) ?: member.displayName, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The second line is the bio when it is not blank, otherwise the username with an
                // @ prefix.
                Text(member.bio?.takeIf { it.isNotBlank() } ?: "@${member.username}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Admins get the badge, the current user included.
            if (member.isAdmin) {
                Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) {
                    Text("Admin", fontSize = 11.sp, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
                }
            }
            // The remove button is offered only to admins, and never on their own row.
            if (isCurrentUserAdmin && !isMe) {
                // The button removes nothing by itself; SetMemberToRemoveAction receives the
                // member and memberToRemove.
                IconButton(onClick = SetMemberToRemoveAction(member, memberToRemove)) {
                    Icon(Icons.Default.PersonRemove, contentDescription = "Remover participante", tint = DangerRed)
                }
            } else {
                // Rows without the button get a 12dp spacer instead of ending flush at the 4dp end
                // padding.
                Spacer(Modifier.width(12.dp))
            }
        }
    }
    Spacer(Modifier.size(8.dp))
}
