package com.valvavo.app.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Small centered caption for settings rows; fillMaxWidth is what lets the center alignment take
 * effect across the row.
 */
@Composable
private fun SettingsLabel(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth(),
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
}
