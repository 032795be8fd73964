/*
 * Shows a compatibility warning row with an error-tinted icon, a bold title above the current
 * error text, and a close button that asks the view model to clear the error.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Callers must show this only while chatErrorMessage holds a non-null value, because the message
 * is force-unwrapped below.
 */
@Composable
fun ChatErrorBanner(
    chatErrorMessage: State<String?>,
    viewModel: ChatViewModel
) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no content description, accessibility services treat this icon as decoration.
        Icon(
            Icons.Default.Security,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.error
        )
        Spacer(modifier = Modifier.width(10.dp))
        // Weight 1 gives the text column all the width left over by the icon and button, so the
        // close button stays at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Aviso de Compatibilidade",
                color = MaterialTheme.colorScheme.onErrorContainer,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(2.dp))
            // Reading the state here makes this composable recompose whenever the message changes,
            // and a null value throws at the next line.
            val currentError = chatErrorMessage.value
            Text(
                text = currentError!!,
                color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.9f),
                fontSize = 12.sp,
                lineHeight = 16.sp
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        // A new ClearChatErrorAction is built on each recomposition, and every click calls
        // clearChatError on the given view model.
        IconButton(
            onClick = ClearChatErrorAction(viewModel),
            modifier = Modifier.size(26.dp)
        ) {
            Icon(
                Icons.Default.Close,
                contentDescription = "Fechar",
                tint = MaterialTheme.colorScheme.onErrorContainer,
                modifier = Modifier.size(16.dp)
            )
        }
    }
}
