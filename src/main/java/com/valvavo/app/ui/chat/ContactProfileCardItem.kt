/*
 * Shows the contact profile's security card as one lazy-list item: a full-width card with 16dp
 * rounded corners, the theme's surface colour and 16dp horizontal padding. Its body comes from
 * ContactProfileSecurityCardContent, which receives the constructor's dialog flag, lock state and
 * toggle callback.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// List item holding the security / lock card of the contact profile.
internal class ContactProfileCardItem(
    private val showSecurityDialog: MutableState<Boolean>,
    private val isLocked: Boolean,
    private val onToggleLock: (Boolean) -> Unit
) {

    /**
     * The card body is created anew each time the content lambda runs. It still shares the
     * caller's MutableState, so a write to showSecurityDialog reaches whoever owns that state.
     */
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
    // Vertical padding is zero, so this card adds no gap above or below itself in the list.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 0.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        content = { ContactProfileSecurityCardContent(showSecurityDialog, isLocked, onToggleLock)(this) }
    )
}

}
