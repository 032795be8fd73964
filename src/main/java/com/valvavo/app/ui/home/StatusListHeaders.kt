/*
 * Draws the header parts of the Flash tab: the intro card content, the "Meu Flash" row, the
 * contacts section title and the empty-contacts placeholder. None of them holds state. Each reads
 * the lists passed in, and its clicks either set the caller's MutableState flags or call
 * loadStatuses. Both refresh buttons pass the same scope, service and two lists to loadStatuses.
 * The "Meu Flash" row opens one of two dialogs, or starts a text, voice or camera draft by setting
 * flags.
 */
package com.valvavo.app.ui.home

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.StatusDto
import com.valvavo.app.ui.common.UserAvatarView
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the Flash card at the top of the tab: what a Flash is, and a button that reloads the
 * list from the server.
 */
@Composable
internal fun HomeScreenStatusSurfaceContent(
    scope: CoroutineScope,
    apiService: ApiService,
    statusesList: MutableState<List<StatusDto>>,
    activeStatusViewerList: MutableState<List<StatusDto>?>
) {
    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Flash", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Text(
                "Atualizações que desaparecem em 24 horas",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Reloads by passing the shared statusesList and activeStatusViewerList to loadStatuses in
        // the given scope.
        IconButton(onClick = { loadStatuses(scope, apiService, statusesList, activeStatusViewerList) }) {
            Icon(Icons.Default.Refresh, contentDescription = "Atualizar")
        }
    }
}

/**
 * "Meu Flash" row: my avatar (ringed while I have statuses), how many I posted, and shortcuts to
 * a text or voice Flash and the camera. A tap opens my Flash options, or the list of Flash kinds
 * when I have none.
 */
@Composable
internal fun myStatusesHeader(
    myStatuses: List<StatusDto>,
    showMyFlashActionDialog: MutableState<Boolean>,
    showStatusOptionsDialog: MutableState<Boolean>,
    contactsStatuses: List<StatusDto>,
    activeStatusViewerList: MutableState<List<StatusDto>?>,
    activeStatusViewerInitialIndex: MutableIntState,
    prefs: PreferencesManager,
    statusCreationMode: MutableState<String>,
    showCreateStatusFlow: MutableState<Boolean>,
    showStatusCameraDialog: MutableState<Boolean>
) {
    // The name falls back from the display name to the username, and then to "Eu" when both are
    // null.
    val myName = prefs.currentDisplayName ?: prefs.currentUsername ?: "Eu"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // With no statuses a tap goes straight to the kind picker; with one or more it
                // opens the view-or-create choice.
                if (myStatuses.isEmpty()) showStatusOptionsDialog.value = true
                else showMyFlashActionDialog.value = true
            }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 56dp box has its ring drawn at the outer edge, and 3dp padding leaves 56 − 2 × 3 =
        // 50dp inside, the avatar's size. The ring appears only when myStatuses is not empty.
        Box(
            modifier = Modifier
                .size(56.dp)
                .then(
                    if (myStatuses.isNotEmpty()) Modifier.border(2.5.dp, Color(0xFF25D366), CircleShape)
                    else Modifier
                )
                .padding(3.dp)
        ) {
            UserAvatarView(avatarUrl = prefs.userAvatarUrl, displayName = myName, size = 50.dp, fontSize = 18.sp)
        }
        Spacer(modifier = Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("Meu Flash", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Spacer(modifier = Modifier.height(2.dp))
            // The subtitle shows the count and the relative time of the list's last element. For
            // example, three statuses give "3 • " followed by formatRelativeTime of the third
            // one's createdAt.
            Text(
                text = if (myStatuses.isEmpty()) "Toque para criar um Flash"
                else "${myStatuses.size} • ${formatRelativeTime(myStatuses.last().createdAt)}",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The text and voice icons skip the kind picker and open the create flow directly in that
        // mode, the same way StatusOptionsDialog's start helper does.
        IconButton(onClick = {
            statusCreationMode.value = "text"
            showCreateStatusFlow.value = true
        }) {
            Icon(Icons.Default.Edit, contentDescription = "Flash de texto")
        }
        IconButton(onClick = {
            statusCreationMode.value = "voice"
            showCreateStatusFlow.value = true
        }) {
            Icon(Icons.Default.Mic, contentDescription = "Flash de voz")
        }
        // The camera icon only raises showStatusCameraDialog; nothing else is changed here.
        IconButton(onClick = { showStatusCameraDialog.value = true }) {
            Icon(Icons.Default.CameraAlt, contentDescription = "Flash da câmera")
        }
    }
}

/**
 * Section title above the contacts' statuses, with how many contacts posted.
 */
@Composable
internal fun contactsHeader(
    contactsStatuses: List<StatusDto>,
    groupedByUserId: Map<String, List<StatusDto>>
) {
    // The count is groupedByUserId.size, the number of user keys rather than of statuses: five
    // statuses from two contacts show "(2)". It appears only when contactsStatuses is not empty.
    Text(
        text = if (contactsStatuses.isEmpty()) "Atualizações recentes"
        else "Atualizações recentes (${groupedByUserId.size})",
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        color = MaterialTheme.colorScheme.primary
    )
}

/**
 * Placeholder when no contact has a Flash, with a button that reloads the list.
 */
@Composable
internal fun emptyContacts(
    scope: CoroutineScope,
    apiService: ApiService,
    statusesList: MutableState<List<StatusDto>>,
    activeStatusViewerList: MutableState<List<StatusDto>?>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Nenhum Flash dos seus contatos por enquanto",
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // This is the same refresh as the card's button: loadStatuses with the shared lists.
        TextButton(onClick = { loadStatuses(scope, apiService, statusesList, activeStatusViewerList) }) {
            Text("Atualizar")
        }
    }
}
