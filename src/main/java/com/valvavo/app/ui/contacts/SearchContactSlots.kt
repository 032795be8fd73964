/*
 * Supplies the fixed pieces of the contact search UI: the placeholder text and the back-arrow icon
 * as composable lambdas for a search field's slots, and a bold header that separates server users
 * who are not yet contacts from the other results.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val searchFieldPlaceholder: @Composable () -> Unit = { Text("Buscar nome, @username ou ID") }

internal val searchIconButtonContent: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Fechar busca")
}

/** Cabeçalho dos usuários do servidor que ainda não são contatos. */
@Composable
internal fun SearchResultsHeader() {
    Text(
        "Outros usuários",
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}
