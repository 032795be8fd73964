/*
 * Draws the group members section as one full-width card inside a lazy list item. The class is
 * built once with the shared MutableState handles plus app, context, scope and conversation ID.
 * Each composition of invoke wraps GroupMembersCardContent in the styled Card and forwards every
 * value unchanged.
 */
package com.valvavo.app.ui.chat

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.GroupMemberDto
import com.valvavo.app.ui.contacts.ContactUiModel

import kotlinx.coroutines.CoroutineScope

/**
 * State is handed on as MutableState objects rather than their current values, so changes made
 * through them reach whoever owns them and recompose any reader.
 */
class GroupMembersItem(
    private val isCurrentUserAdmin: Boolean,
    private val adminOnlyAddMembers: Boolean,
    private val app: ValvaVoApp,
    private val groupMembers: MutableState<List<GroupMemberDto>>,
    private val isLoadingMembers: MutableState<Boolean>,
    private val showGroupSettingsDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val contactsToSelect: MutableState<List<ContactUiModel>>,
    private val selectedMemberIdsToAdd: MutableState<Set<String>>,
    private val showAddMembersDialog: MutableState<Boolean>,
    private val context: Context,
    private val conversationId: String,
    private val selectedMemberForAction: MutableState<GroupMemberDto?>,
    private val memberToRemove: MutableState<GroupMemberDto?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // The card is inset 16dp on each side, with 16dp corners and the theme's surface colour.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
        ) {
            // Arguments are positional and several share a type (three MutableState<Boolean>, two
            // MutableState<GroupMemberDto?>), so a reordering here would still compile but wire up
            // the wrong state.
            GroupMembersCardContent(
                isCurrentUserAdmin,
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
                memberToRemove,
            )
        }
    }
}
