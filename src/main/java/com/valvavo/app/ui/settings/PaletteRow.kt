/*
 * Draws one palette choice as a row: a colored circle swatch, the label, and a check mark when
 * this row's key matches the shared selection. The row only reads selectedPalette and never writes
 * it, so changing the selection happens elsewhere, for example through SelectPalette. The same
 * color value fills the swatch and tints the check, so both always match.
 */
package com.valvavo.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.draw.clip

@Composable fun PaletteRow(color: Color, key: String, label: String, selectedPalette: MutableState<String>) {
    // The row counts as selected only on an exact string match between the stored key and this
    // row's key, so a key differing only in case is not selected.
    val sel = selectedPalette.value == key
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Box(modifier = Modifier.size(24.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the label all leftover width, which pushes the check icon to the row's
        // end; the selected row's label is bold.
        Text(label, fontSize = 14.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.weight(1f))
        // The null content description means the icon carries no spoken text, and the icon is
        // drawn only for the selected row.
        if (sel) Icon(Icons.Default.Check, null, tint = color, modifier = Modifier.size(20.dp))
    }
}
