/*
 * Shows the text "Cancelar" at 12 sp in the caller's colour, as a button label inside a Row.
 */
package com.valvavo.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.CancelButtonLabel(contentColor: Color) {
    Text("Cancelar", color = contentColor, fontSize = 12.sp)
}
