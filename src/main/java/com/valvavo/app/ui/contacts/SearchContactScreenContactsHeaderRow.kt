/*
 * Draws the header above the contact list, with the title on the left and a pill badge on the
 * right. The badge counts the filtered contacts other than the user's own entry. That count is
 * computed here and handed to SearchContactScreenSavedCountLabel, which does the wording.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SearchContactScreenContactsHeaderRow(private val filteredContacts: List<ContactUiModel>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(text = "Meus Contatos", color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The user's own entry is not counted as a saved contact
            val otherCount = filteredContacts.count { !it.isSelf }
            // Primary color at 12% alpha forms a faint pill behind the count label.
            Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) {
                // The count comes from filteredContacts, so it follows the current search; for
                // example, 5 matches including the user's own entry show 4.
                SearchContactScreenSavedCountLabel(otherCount).invoke()
            }
        }
    }
}
