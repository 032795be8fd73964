/*
 * Adds one ContactItemContent row per contact to a lazy list and shares a single selection state
 * among all rows.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class ContactListBuilder(
    private val nonSelfContacts: List<ContactUiModel>,
    private val selectedGroupMembers: MutableState<Set<String>>,
) : (LazyListScope) -> Unit {

    override fun invoke(listScope: LazyListScope) {
        // Rows are keyed by userId, so ids must be unique in nonSelfContacts. Compose rejects
        // duplicate keys in a lazy list.
        listScope.items(
            count = nonSelfContacts.size,
            key = { nonSelfContacts[it].userId },
            contentType = { null },
            itemContent = { ContactItemContent(nonSelfContacts, it, selectedGroupMembers) }
        )
    }
}
