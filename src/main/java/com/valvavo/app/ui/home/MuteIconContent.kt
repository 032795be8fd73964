package com.valvavo.app.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

/**
 * Draws the mute toggle icon, showing the action the next tap will perform.
 */
internal class MuteIconContent(private val isMutedDelegate: MutableState<Boolean>) : Lambda<Unit>(2),
    Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        val `$changed` = p2
        // Skip recomposition when nothing changed and the composer allows skipping
        if ((`$changed` and 0x0000000b) != 0x00000002 || !(p1).skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -591997767,
                    `$changed`,
                    -1,
                    "com.valvavo.app.ui.home.FullScreenStatusViewer.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:3940)"
                )
            }
            Icon(
                if (isMutedDelegate.value) Icons.Default.VolumeOff else Icons.Default.VolumeUp,
                contentDescription = if (isMutedDelegate.value) "Ativar Som" else "Silenciar Som",
                tint = Color.White
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            (p1).skipToGroupEnd()
        }
    }
}
