/*
 * Shows an alert dialog that mutes a conversation's notifications for 8 hours, a week or always,
 * and reports the choice as a timestamp. A remembered index holds the selected row, and tapping
 * either the row or its radio button writes it. The OK handler turns that index into an end time
 * at the moment of the click. Closing is left to the caller, since neither button hides the dialog
 * itself.
 */
package com.valvavo.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Bold label in the primary color, typed as RowScope content so it fits a TextButton's content
 * slot.
 */
internal val ok: @Composable RowScope.() -> Unit = {
    Text(
        text   = "OK",
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Uses onSurfaceVariant, so the cancel label stays muted next to the bold OK label.
 */
internal val cancelar: @Composable RowScope.() -> Unit = {
    Text(
        text = "CANCELAR",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val silenciarNotificacoes: @Composable () -> Unit = {
    Text(
        text = "Silenciar notificações",
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Dialog de silenciamento de notificações.
 * Confirma com o instante até o qual silenciar, ou -1 para sempre.
 */
@Composable
fun MuteNotificationDialog(
    conversationTitle: String = "",
    onDismiss: () -> Unit,
    onConfirm: (mutedUntil: Long) -> Unit,
) {
    // Starts at index 0 (8 horas); remember keeps the choice across recompositions, but it resets
    // when the dialog leaves composition.
    var selectedOption by remember { mutableIntStateOf(0) }
    // List order defines the indices 0, 1 and 2 that the confirm handler switches on, so
    // reordering it changes which duration each label confirms.
    val options = listOf(
        "8 horas" to 8 * 60 * 60 * 1000L,
        "1 semana" to 7 * 24 * 60 * 60 * 1000L,
        "Sempre" to -1L
    )

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val mutedUntil = when (selectedOption) {
                    // Adds 28,800,000 ms, so a click at 1,000,000 ms confirms 28,801,000.
                    0 -> System.currentTimeMillis() + 8 * 60 * 60 * 1000L
                    // A week is 604,800,000 ms; any other index, which here can only be 2,
                    // confirms -1, meaning no end.
                    1 -> System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000L
                    else -> -1L
                }
                onConfirm(mutedUntil)
            }, content = ok)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = cancelar)
        },
        title = silenciarNotificacoes,
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // A title with any non-whitespace character names the conversation; otherwise a
                // general explanation is shown.
                Text(
                    if (conversationTitle.isNotBlank()) "Silenciar notificações de mensagens para \"$conversationTitle\"."
                    else "Os outros participantes não saberão que você silenciou esta conversa. Você continuará recebendo as mensagens.",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 12.dp)
                )

                // Only the label is read from each pair, and the whole row is clickable, so
                // tapping the text selects too.
                options.forEachIndexed { index, (label, _) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selectedOption = index }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = selectedOption == index,
                            onClick = { selectedOption = index },
                            colors = RadioButtonDefaults.colors(
                                selectedColor = MaterialTheme.colorScheme.primary
                            )
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(label, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface)
                    }
                }
            }
        }
    )
}
