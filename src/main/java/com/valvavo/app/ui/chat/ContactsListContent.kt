/*
 * Adds one selectable row per contact to a lazy list, each showing an avatar, the name and
 * @username, and a checkbox. Selection lives only in the caller's selectedMemberIdsToAdd set of
 * user ids. Both a row tap and the checkbox replace that set with a new one, so Compose recomposes
 * the rows and they read the updated membership.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valvavo.app.ui.common.UserAvatarView
import com.valvavo.app.ui.contacts.ContactUiModel

/**
 * Must be called inside a lazy list builder. The caller owns the selection state, so the chosen
 * ids stay with the caller.
 */
fun LazyListScope.contactsListContent(
    filteredContacts: List<ContactUiModel>,
    selectedMemberIdsToAdd: MutableState<Set<String>>,
) {
    // Items are keyed only by position, so after the filtered list changes an index may point to a
    // different contact. Selection still follows user ids.
    items(filteredContacts.size) { i ->
        val contact = filteredContacts[i]
        // Read during composition, so the click handler below tests the membership as of the last
        // recomposition.
        val isSelected = contact.userId in selectedMemberIdsToAdd.value
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // Tapping the row toggles the contact's selection
                    selectedMemberIdsToAdd.value = if (isSelected) {
                        // Kotlin set minus and plus build new sets: {a} plus b gives {a, b}, and
                        // adding an id already present leaves the set unchanged.
                        selectedMemberIdsToAdd.value - contact.userId
                    } else {
                        selectedMemberIdsToAdd.value + contact.userId
                    }
                }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UserAvatarView(
                avatarUrl = contact.avatarUrl,
                displayName = contact.displayName,
                size = 40.dp,
                fontSize = 16.sp,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    contact.displayName,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "@${contact.username}",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Uses the state the checkbox requests rather than isSelected, so both controls update
            // the same set by separate paths.
            Checkbox(
                checked = isSelected,
                onCheckedChange = { checked ->
                    selectedMemberIdsToAdd.value = if (checked) {
                        selectedMemberIdsToAdd.value + contact.userId
                    } else {
                        selectedMemberIdsToAdd.value - contact.userId
                    }
                },
            )
        }
    }
}
