/*
 * Draws the top app bar of the contact or group details screen. The title switches on isGroup
 * between the group and contact labels, and the back arrow calls onDismiss.
 */
package com.valvavo.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class ContactProfileTopBar(
    private val isGroup: Boolean,
    private val onDismiss: () -> Unit,
) {
    /**
     * Must be called from composable code. The container color is the current MaterialTheme
     * surface color, so the bar follows the active theme.
     */
    @Composable
    operator fun invoke() {
        androidx.compose.material3.TopAppBar(
            title = {
                Text(
                    text = if (isGroup) "Dados do grupo" else "Dados do contato",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            },
            navigationIcon = {
                IconButton(onClick = onDismiss) {
                    // The content description gives screen readers a label for the back button.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar")
                }
            },
            colors =
            androidx.compose.material3.TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
        )
    }
}
