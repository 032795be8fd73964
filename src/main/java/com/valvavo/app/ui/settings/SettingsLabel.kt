/*
 * Renders a small 12sp caption centered across the full width; fillMaxWidth makes the centering
 * apply to the whole row, not just the text's own width.
 */
package com.valvavo.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable fun SettingsLabel(label: String) {
    Text(label, fontSize = 12.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
}
