/*
 * Draws an 18 dp close icon that screen readers announce as "Fechar". It is tinted with the
 * caller's colour at 70% alpha so it looks secondary, and unlike the other labels it needs no Row.
 */
package com.valvavo.app.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun CloseIconLabel(contentColor: Color) {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Fechar",
        modifier = Modifier.size(18.dp),
        tint = contentColor.copy(alpha = 0.7f)
    )
}
