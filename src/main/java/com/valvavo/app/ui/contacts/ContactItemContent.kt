/*
 * Draws one selectable contact row with a checkbox, a display name and an @username. Both the row
 * click and the checkbox write to the shared selectedGroupMembers set, keyed by userId, so each
 * row's selection survives scrolling and recomposition.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.ContactItemContent(
    items: List<ContactUiModel>,
    index: Int,
    selectedGroupMembers: MutableState<Set<String>>,
) {
    // The index comes from the lazy list's count, so it stays within 0 until items.size.
    val contact = items[index]
    // Selection is stored by userId, not by row position. Adding an id that is already in the set,
    // or removing one that is not, leaves the set unchanged.
    val isSelected = selectedGroupMembers.value.contains(contact.userId)
    // The row click lambda is remembered with isSelected as a key, so it is rebuilt whenever the
    // selection flips. Without that key, a stale isSelected would keep adding, or keep removing,
    // the same id.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClick = remember(isSelected, contact) {
                    {
                        // Toggle this contact in the group selection
                        selectedGroupMembers.value =
                            if (isSelected) selectedGroupMembers.value - contact.userId
                            else selectedGroupMembers.value + contact.userId
                    }
                }
            )
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This lambda is keyed only on contact because it uses the checked value it is given
        // rather than isSelected. It reads selectedGroupMembers.value at call time, so it never
        // works from an old set.
        Checkbox(
            checked = isSelected,
            onCheckedChange = remember(contact) {
                { checked: Boolean ->
                    selectedGroupMembers.value =
                        if (checked) selectedGroupMembers.value + contact.userId
                        else selectedGroupMembers.value - contact.userId
                }
            }
        )
        Spacer(modifier = Modifier.width(6.dp))
        Column {
            Text(
                text = contact.displayName,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = "@${contact.username}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
    }
}
