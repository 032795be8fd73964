/*
 * Fills a lazy list scope with the status section in a fixed order: a status entry item, a header
 * for the user's own statuses, a contacts header, then either one empty-state item or one row per
 * contact. Contact statuses are grouped by user id, and each row shows an avatar, a name, the
 * relative time of the group's last status and, for several statuses, a count badge. The mutable
 * state holders belong to the caller and are only forwarded to the helper composables and to the
 * viewer-opening action, so changes made there update the caller's screen state.
 */
package com.valvavo.app.ui.home

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.StatusDto

import kotlinx.coroutines.CoroutineScope

internal class StatusListContent(
    private val contactsStatuses: List<StatusDto>,
    private val scope: CoroutineScope,
    private val apiService: ApiService,
    private val statusesList: MutableState<List<StatusDto>>,
    private val activeStatusViewerList: MutableState<List<StatusDto>?>,
    private val myStatuses: List<StatusDto>,
    private val showMyFlashActionDialog: MutableState<Boolean>,
    private val showStatusOptionsDialog: MutableState<Boolean>,
    private val activeStatusViewerInitialIndex: MutableIntState,
    private val prefs: PreferencesManager,
    private val statusCreationMode: MutableState<String>,
    private val showCreateStatusFlow: MutableState<Boolean>,
    private val showStatusCameraDialog: MutableState<Boolean>,
) : (LazyListScope) -> Unit {

    /**
     * Each listScope.item call adds one entry, so the order of these calls is the order on screen.
     */
    override fun invoke(listScope: LazyListScope) {
        listScope.item {
            HomeScreenStatusItem(scope, apiService, statusesList, activeStatusViewerList)
        }
        listScope.item {
            myStatusesHeader(
                myStatuses = myStatuses,
                showMyFlashActionDialog = showMyFlashActionDialog,
                showStatusOptionsDialog = showStatusOptionsDialog,
                contactsStatuses = contactsStatuses,
                activeStatusViewerList = activeStatusViewerList,
                activeStatusViewerInitialIndex = activeStatusViewerInitialIndex,
                prefs = prefs,
                statusCreationMode = statusCreationMode,
                showCreateStatusFlow = showCreateStatusFlow,
                showStatusCameraDialog = showStatusCameraDialog
            )
        }

        // Statuses per contact, in the order contacts first appear
        val groupedByUserId = contactsStatuses.groupBy { it.userId }
        
        // The grouping is computed before this item, so the header and the rows below read the
        // same map.
        listScope.item {
            contactsHeader(contactsStatuses, groupedByUserId)
        }
    
        // When there are no contact statuses, a single placeholder item replaces the rows; the
        // grouping would have no keys in that case anyway.
        if (contactsStatuses.isEmpty()) {
            listScope.item {
                emptyContacts(scope, apiService, statusesList, activeStatusViewerList)
            }
        } else {
            // groupBy yields distinct keys, so using each user id as the item key meets Compose's
            // rule that keys be unique and ties a row's state to its contact rather than to its
            // position.
            val userIds = groupedByUserId.keys.toList()
            listScope.items(userIds, key = { userId -> userId }) { userId ->
                val userStatuses = groupedByUserId[userId] ?: emptyList()
                // userId comes from the map's own keys, so the lookup always succeeds, and every
                // groupBy group holds at least one status, so last() cannot throw; "last" follows
                // the order of contactsStatuses.
                val latestStatus = userStatuses.last()
                // The name falls back in three steps: a saved custom name for this user id, else
                // displayName, else username when displayName is blank; for example, no custom
                // name and a displayName of "  " gives the username.
                val customName = prefs.getContactCustomName(userId) 
                    ?: latestStatus.displayName.ifBlank { latestStatus.username }
                
                // clickable comes before padding in the chain, so the vertical padding is part of
                // the tap area.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Each click builds a new HomeScreenOpenViewer from this contact's
                            // statuses, both full status lists and the shared viewer state, then
                            // calls it at once through the trailing ().
                            HomeScreenOpenViewer(
                                userStatuses = userStatuses,
                                myStatuses = myStatuses,
                                contactsStatuses = contactsStatuses,
                                activeStatusViewerList = activeStatusViewerList, 
                                activeStatusViewerInitialIndex = activeStatusViewerInitialIndex
                            )()
                        }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The border is applied before the padding, so the 2.5 dp ring sits at the
                    // outer edge of the 56 dp circle and the padding insets the avatar inside the
                    // ring.
                    Surface(
                        modifier = Modifier
                            .size(56.dp)
                            .border(2.5.dp, Color(0xFF25D366), CircleShape)
                            .padding(2.5.dp),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        HomeScreenStatusAvatar(latestStatus, customName)
                    }
                    
                    Spacer(modifier = Modifier.width(16.dp))
    
                    // weight(1f) gives the text column all remaining width, which pushes the count
                    // badge to the end of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = customName,
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        // The time shown comes from the same last status that supplies the avatar.
                        Text(
                            text = formatRelativeTime(latestStatus.createdAt),
                            fontSize = 13.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    
                    // The badge appears only for two or more statuses; a contact with one status
                    // gets none.
                    if (userStatuses.size > 1) {
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = Color(0xFF25D366).copy(alpha = 0.15f)
                        ) {
                           HomeScreenStatusCount(userStatuses)
                        }
                    }
                }
                // The divider is emitted inside the same keyed item as the row, so every contact
                // row, the last one included, has a divider below it.
                Divider(
                    thickness = 0.5.dp, 
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
                )
            }
        }
    }
}
