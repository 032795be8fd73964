/*
 * Draws the header of a contact or group profile as one lazy-list item: a round avatar with an
 * optional edit badge, the title with an edit button, a handle chip, and a row of quick-action
 * pills. All mutable state comes from the caller as MutableState objects. The click actions built
 * here only receive those states (dialog flags, nickname input, member and contact lists,
 * selection, mute flag), and this class draws no dialog itself. Which controls appear depends on
 * isGroup, adminOnlyEditInfo, adminOnlyAddMembers and isCurrentUserAdmin, checked at each control.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.GroupMemberDto
import com.valvavo.app.ui.common.UserAvatarView
import com.valvavo.app.ui.contacts.ContactUiModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the inputs for one profile header. The MutableState fields are the caller's own objects,
 * so any write made through them by the actions created here is seen by every composable that
 * reads the same state.
 */
internal class ContactProfileItemContent(
    private val avatarUrl: String,
    private val displayTitle: String,
    private val isGroup: Boolean,
    private val adminOnlyEditInfo: Boolean,
    private val isCurrentUserAdmin: Boolean,
    private val onViewMedia: (String) -> Unit,
    private val context: Context,
    private val showAvatarOptionsDialog: MutableState<Boolean>,
    private val isUpdatingGroupPhoto: MutableState<Boolean>,
    private val editNicknameInput: MutableState<String>,
    private val showEditNicknameDialog: MutableState<Boolean>,
    private val displayHandle: String,
    private val adminOnlyAddMembers: Boolean,
    private val onDismiss: () -> Unit,
    private val onStartCall: () -> Unit,
    private val scope: CoroutineScope,
    private val app: ValvaVoApp,
    private val groupMembers: MutableState<List<GroupMemberDto>>,
    private val contactsToSelect: MutableState<List<ContactUiModel>>,
    private val selectedMemberIdsToAdd: MutableState<Set<String>>,
    private val showAddMembersDialog: MutableState<Boolean>,
    private val isMuted: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(color = MaterialTheme.colorScheme.surface)
                .padding(top = 16.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The 116dp box is 6dp wider than the 110dp avatar, leaving 3dp on each side, so the
            // 36dp badge aligned to BottomEnd overlaps the avatar's lower-right edge instead of
            // being clipped by it.
            Box(
                modifier = Modifier.size(116.dp),
                contentAlignment = Alignment.Center
            ) {
                // Clip comes before border and clickable, so the border and the click area follow
                // the circle. AvatarClickAction is not wrapped in remember, so a new action
                // holding the current permission flags and avatarUrl is built on every
                // recomposition.
                UserAvatarView(
                    avatarUrl = avatarUrl,
                    displayName = displayTitle,
                    size = 110.dp,
                    fontSize = 44.sp,
                    modifier = Modifier
                        .clip(shape = CircleShape)
                        .border(
                            width = 2.dp,
                            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f),
                            shape = CircleShape
                        )
                        .clickable(
                            onClick = AvatarClickAction(
                                isGroup = isGroup,
                                adminOnlyEditInfo = adminOnlyEditInfo,
                                isCurrentUserAdmin = isCurrentUserAdmin,
                                avatarUrl = avatarUrl,
                                onViewMedia = onViewMedia,
                                context = context,
                                showAvatarOptionsDialog = showAvatarOptionsDialog
                            )
                        )
                )
                // Photo badge, shown only to members allowed to edit the group info
                if (isGroup) {
                    if (!adminOnlyEditInfo || isCurrentUserAdmin) {
                        Surface(
                            modifier = Modifier
                                .align(alignment = Alignment.BottomEnd)
                                .size(36.dp)
                                .clickable(
                                    onClick = remember {
                                        // remember without keys keeps the first action instance
                                        // for as long as this item stays in composition. That
                                        // action keeps the showAvatarOptionsDialog object it was
                                        // given, so the caller must keep passing the same
                                        // MutableState.
                                        ShowAvatarOptionsAction(
                                            showAvatarOptionsDialog = showAvatarOptionsDialog
                                        )
                                    }
                                ),
                            shape = CircleShape,
                            color = MaterialTheme.colorScheme.primary,
                            border = BorderStroke(
                                width = 2.dp,
                                color = MaterialTheme.colorScheme.surface
                            ),
                            content = {
                                ContactProfileBadgeContent(isUpdatingGroupPhoto = isUpdatingGroupPhoto)
                            }
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(height = 14.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = displayTitle,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                // The edit button shows for every one-to-one contact, and for groups under the
                // same rule as the photo badge. For example, a group with adminOnlyEditInfo = true
                // viewed by a non-admin gives false || false || false, so the button is hidden.
                if (!isGroup || !adminOnlyEditInfo || isCurrentUserAdmin) {
                    Spacer(
                        modifier = Modifier.width(width = 6.dp)
                    )
                    IconButton(
                        onClick = remember(displayTitle) {
                            EditNicknameClick(
                                displayTitle = displayTitle,
                                editNicknameInput = editNicknameInput,
                                showEditNicknameDialog = showEditNicknameDialog
                            )
                        },
                        modifier = Modifier.size(28.dp)
                    ) {
                        EditNicknameIcon()
                    }
                }
            }
            Spacer(modifier = Modifier.height(height = 4.dp))
            // Chip around the handle; ContactProfileHandleContent also gets isGroup, so it can
            // draw the handle differently for groups and contacts.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                border = BorderStroke(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)
                ),
                content = {
                    ContactProfileHandleContent(
                        isGroup = isGroup,
                        displayHandle = displayHandle
                    )
                }
            )
            Spacer(modifier = Modifier.height(height = 20.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Only the first pill depends on the profile kind: a group gets "Adicionar" when
                // the viewer may add members, and a contact gets "Áudio". When a non-admin may not
                // add members, the row holds two pills, which SpaceEvenly spreads across the
                // width.
                if (isGroup) {
                    if (!adminOnlyAddMembers || isCurrentUserAdmin) {
                        val addIcon = Icons.Default.PersonAdd
                        // OpenAddMembersClick is created anew on each recomposition. It gets the
                        // coroutine scope, the app object, context and the four states for
                        // members, candidate contacts, chosen ids and the dialog flag.
                        QuickActionPill(addIcon, "Adicionar", false, OpenAddMembersClick(
                            scope = scope,
                            app = app,
                            groupMembers = groupMembers,
                            contactsToSelect = contactsToSelect,
                            selectedMemberIdsToAdd = selectedMemberIdsToAdd,
                            showAddMembersDialog = showAddMembersDialog,
                            context = context
                        ))
                    }
                } else {
                    val phoneIcon = Icons.Default.Phone
                    // Keyed on both callbacks, so if the caller passes new lambdas, the remembered
                    // CallOrMessageClick is rebuilt instead of keeping the old ones.
                    QuickActionPill(phoneIcon, "Áudio", false, remember(onDismiss, onStartCall) {
                        CallOrMessageClick(
                            onDismiss = onDismiss,
                            onStartCall = onStartCall
                        )
                    })
                }
                val chatIcon = Icons.Default.Chat
                // The message pill runs onDismiss directly; the same callback is also handed to
                // the audio action.
                QuickActionPill(chatIcon, "Mensagem", false, onDismiss)
                // Reading isMuted.value during composition makes this item recompose whenever
                // MuteToggleClick writes the state. Icon, label and highlight then change
                // together: with muted = true the pill shows NotificationsOff, the label
                // "Silenciado" and passes true as its third argument; with false it shows
                // Notifications, the label "Silenciar" and passes false.
                val muted = isMuted.value
                val muteIcon =
                    if (muted) Icons.Default.NotificationsOff else Icons.Default.Notifications
                QuickActionPill(
                    muteIcon,
                    if (muted) "Silenciado" else "Silenciar",
                    muted,
                    MuteToggleClick(context = context, isMuted = isMuted)
                )
            }
        }
    }
}
