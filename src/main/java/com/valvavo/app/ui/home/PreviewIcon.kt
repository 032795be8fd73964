/*
 * Shows a white 32 dp pause icon while the shared preview flag is true and a play icon otherwise,
 * so the icon shows the action a tap would take.
 */
package com.valvavo.app.ui.home

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PreviewIcon(private val isPlayingPreview: MutableState<Boolean>) {
  @Composable
  operator fun invoke() {
    // Reading the flag during composition swaps the icon as soon as the toggle action changes it.
    Icon(
        imageVector = if (isPlayingPreview.value) Icons.Default.Pause
      else Icons.Default.PlayArrow,
        contentDescription = "Pr\u00e9via",
        modifier = Modifier.size(32.dp),
        tint = Color.White
    )
  }
}
