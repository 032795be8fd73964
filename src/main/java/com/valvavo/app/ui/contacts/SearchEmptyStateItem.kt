/*
 * Draws a centered placeholder for an empty contact list: a faded search-off icon inside a circle,
 * then a bold headline and a smaller hint. Both texts depend on whether searchQuery holds any
 * text, and its value is read during composition, so the message follows the query as it changes.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Item shown when the contact list is empty, either because nothing matches
 * the search query or because no contacts are saved yet.
 */
internal class SearchEmptyStateItem(
    private val searchQuery: MutableState<String>
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A 64dp circle filled with surfaceVariant at half opacity forms the icon backdrop;
            // the Box inside centers the 30dp icon.
            Surface(
                modifier = Modifier.size(64.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // The null contentDescription marks the icon as decorative for accessibility
                    // services; the texts below carry the message.
                    Icon(
                        Icons.Outlined.SearchOff,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            // A non-empty query is quoted into the headline, so the query ana gives Nenhum contato
            // encontrado para "ana". Only emptiness is checked, so a query of just spaces still
            // takes this branch; an empty query shows the no-saved-contacts text.
            Text(
                text = if (searchQuery.value.isNotEmpty()) {
                    "Nenhum contato encontrado para \"${searchQuery.value}\""
                } else {
                    "Nenhum contato salvo ainda"
                },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(6.dp))
            // The hint follows the same test: with a query it suggests searching by exact username
            // or ID, and without one it points to the buttons for adding friends by ID or QR Code.
            Text(
                text = if (searchQuery.value.isNotEmpty()) {
                    "Tente buscar pelo username exato ou ID"
                } else {
                    "Use os botões acima para adicionar amigos pelo ID ou QR Code"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
