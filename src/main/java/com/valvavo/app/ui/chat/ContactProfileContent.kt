/*
 * Builds the scrolling body of a contact or group profile screen as a composable that takes the
 * surrounding padding. The list runs in a fixed order: header, about text, media and documents,
 * group members (groups only), security options, and a card of action buttons, with a 16 dp spacer
 * item after each. Dialog flags, member lists and selections arrive as MutableState holders owned
 * by the caller. Several sections receive the same holders, so a write made in one section is seen
 * by the others and by the owner on the next recomposition. Plain values such as isLocked or
 * bioText are fixed for the life of an instance.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.data.remote.model.GroupMemberDto
import com.valvavo.app.media.AudioPlayerHelper
import com.valvavo.app.ui.contacts.ContactUiModel
import kotlinx.coroutines.CoroutineScope

/**
 * Implements a composable function type taking PaddingValues, so an instance can be passed
 * wherever such a content lambda is expected; every input is captured at construction and invoke
 * only forwards it to the sections.
 */
internal class ContactProfileContent(
    private val isGroup: Boolean,
    private val avatarUrl: String,
    private val displayTitle: String,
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
    private val bioText: String,
    private val mediaMessages: List<MessageEntity>,
    private val audioPlayerHelper: AudioPlayerHelper,
    private val audioMessages: List<MessageEntity>,
    private val docMessages: List<MessageEntity>,
    private val totalMediaCount: Int,
    private val selectedMediaTab: MutableIntState,
    private val isLoadingMembers: MutableState<Boolean>,
    private val showGroupSettingsDialog: MutableState<Boolean>,
    private val conversationId: String,
    private val selectedMemberForAction: MutableState<GroupMemberDto?>,
    private val memberToRemove: MutableState<GroupMemberDto?>,
    private val showSecurityDialog: MutableState<Boolean>,
    private val isLocked: Boolean,
    private val onToggleLock: (Boolean) -> Unit,
    private val showClearConfirmDialog: MutableState<Boolean>,
    private val showLeaveGroupConfirm: MutableState<Boolean>,
    private val showBlockConfirmDialog: MutableState<Boolean>,
    private val isContactBlocked: MutableState<Boolean>
) : @Composable ((PaddingValues) -> Unit) {
    @Composable
    override fun invoke(
        innerPadding: PaddingValues
    ) {
        // innerPadding is applied after fillMaxSize, so the items stay clear of the area the
        // caller reserved through that padding.
        LazyColumn(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                    item {
                        // The header is built as an object and invoked at once with this item's
                        // LazyItemScope as receiver; it shares groupMembers, contactsToSelect,
                        // selectedMemberIdsToAdd and showAddMembersDialog with the members section
                        // below.
                        ContactProfileItemContent(avatarUrl,
                            displayTitle,
                            isGroup,
                            adminOnlyEditInfo,
                            isCurrentUserAdmin,
                            onViewMedia,
                            context,
                            showAvatarOptionsDialog,
                            isUpdatingGroupPhoto,
                            editNicknameInput,
                            showEditNicknameDialog,
                            displayHandle,
                            adminOnlyAddMembers,
                            onDismiss,
                            onStartCall,
                            scope,
                            app,
                            groupMembers,
                            contactsToSelect,
                            selectedMemberIdsToAdd,
                            showAddMembersDialog,
                            isMuted)(this)
                    }

                    // Spacers are separate items, so every gap between sections is a uniform 16 dp
                    // whatever each section's own layout.
                    item { Spacer(modifier = Modifier.height(16.dp)) }

                    // About Contact
                    item {
                        ContactProfileBio(bioText,
                            context,
                            displayHandle)
                    }

                    item { Spacer(modifier = Modifier.height(16.dp)) }

                    // Media & Docs Section
                    item {
                        // selectedMediaTab is passed as a MutableIntState, so the chosen tab is
                        // held by the caller rather than reset when this item recomposes.
                        ContactProfileMedia(mediaMessages,
                            audioPlayerHelper,
                            audioMessages,
                            docMessages,
                            totalMediaCount,
                            selectedMediaTab,
                            onViewMedia)
                    }

                    item { Spacer(modifier = Modifier.height(16.dp)) }

                    // Group Members Section
                    if (isGroup) {
                        item {
                            // Besides conversationId, this section gets selectedMemberForAction
                            // and memberToRemove, nullable holders for the member an action
                            // targets.
                            GroupMembersItem(isCurrentUserAdmin,
                                adminOnlyAddMembers,
                                app,
                                groupMembers,
                                isLoadingMembers,
                                showGroupSettingsDialog,
                                scope,
                                contactsToSelect,
                                selectedMemberIdsToAdd,
                                showAddMembersDialog,
                                context,
                                conversationId,
                                selectedMemberForAction,
                                memberToRemove)(this)
                        }

                        item { Spacer(modifier = Modifier.height(16.dp)) }
                    }

                    // Security & Privacy Options
                    item {
                        // Only the dialog flag, the lock state and its toggle callback are passed;
                        // ContactProfileSecurityDismiss clears the same flag.
                        ContactProfileCardItem(showSecurityDialog,
                            isLocked,
                            onToggleLock)(this)
                    }

                    item { Spacer(modifier = Modifier.height(16.dp)) }

                    // Action Buttons (Clear Chat / Leave Group / Block)
                    item {
                        // The action buttons sit in a full-width card inset 16 dp horizontally,
                        // with 16 dp rounded corners and the theme's surface color.
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                        ) {
                            // Each confirm flag is its own holder, so setting one leaves the
                            // others untouched, and isContactBlocked arrives as a holder so its
                            // changes reach the buttons without a new instance.
                            ContactProfileActionButtons(isGroup,
                                showClearConfirmDialog,
                                showLeaveGroupConfirm,
                                showBlockConfirmDialog,
                                displayTitle,
                                isContactBlocked)
                        }
                    }

                    // The trailing spacer keeps 16 dp below the card at the end of the scroll.
                    item { Spacer(modifier = Modifier.height(16.dp)) }
                }
    }
}
