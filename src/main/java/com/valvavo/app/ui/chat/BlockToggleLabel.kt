package com.valvavo.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.valvavo.app.ui.theme.DangerRed

internal class BlockToggleLabel(

    private val isContactBlocked: MutableState<Boolean>

) {

    @Composable

    operator fun invoke(textButtonScope: RowScope) {

        // The label names the action to take: a blocked contact shows "Desbloquear" in primary,
        // otherwise "Bloquear" in DangerRed.
        val label = if (isContactBlocked.value) "Desbloquear" else "Bloquear"

        val labelColor = if (isContactBlocked.value) MaterialTheme.colorScheme.primary else DangerRed

        Text(label, color = labelColor, fontWeight = FontWeight.Bold)

    }

}
