/*
 * Shows the add button's bold label, with the searching text while isAddingContact is true and the
 * idle text otherwise.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.ButtonLabel(isAddingContact: MutableState<Boolean>) {
    Text(
        text = if (isAddingContact.value) "Buscando..." else "Adicionar",
        fontWeight = FontWeight.Bold
    )
}
