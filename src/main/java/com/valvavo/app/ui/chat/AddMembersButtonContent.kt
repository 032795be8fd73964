/*
 * Draws the add-members button label inside a row: while isAddingMembers is true, a small white
 * spinner and an 8 dp gap come first, then the text with the count of selected members. Both
 * shared states are read here, so the label redraws whenever AddMembersClick or AddMembersJob
 * changes them.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AddMembersButtonContent(private val isAddingMembers: MutableState<Boolean>, private val selectedMemberIdsToAdd: MutableState<Set<String>>) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        if (isAddingMembers.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = androidx.compose.ui.graphics.Color.White,
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        // Example: three selected IDs give "Adicionar (3)"; an empty set gives plain "Adicionar".
        Text(if (selectedMemberIdsToAdd.value.isNotEmpty()) "Adicionar (${selectedMemberIdsToAdd.value.size})" else "Adicionar")
    }

}
