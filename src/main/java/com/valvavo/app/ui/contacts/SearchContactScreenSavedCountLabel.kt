/*
 * Shows the saved-contacts count with a Portuguese plural suffix.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SearchContactScreenSavedCountLabel(private val otherCount: Int) {
    @Composable
    operator fun invoke() {
        // Only exactly 1 drops the s: 0 gives 0 salvos, 1 gives 1 salvo, 3 gives 3 salvos.
        Text(text = "${otherCount} salvo${if (otherCount != 1) "s" else ""}", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
    }
}
