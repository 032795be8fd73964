/*
 * Draws the mute toggle icon from a shared mute flag, always tinted white.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlin.Unit

internal class MuteIconContent(private val isMuted: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading isMuted.value here ties this icon to the flag, so toggling it redraws both the
        // volume-off or volume-up image and its Portuguese description.
        Icon(
            if (isMuted.value) Icons.Default.VolumeOff else Icons.Default.VolumeUp,
            contentDescription = if (isMuted.value) "Ativar Som" else "Silenciar Som",
            tint = Color.White
        )
    }
}
