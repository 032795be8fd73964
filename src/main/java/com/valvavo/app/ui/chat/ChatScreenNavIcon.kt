/*
 * Builds the top-bar back arrow that calls onNavigateBack when tapped.
 */
package com.valvavo.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal fun navIcon(onNavigateBack: () -> Unit): @Composable () -> Unit = {
    IconButton(onClick = onNavigateBack) {
        // The AutoMirrored icon flips the arrow in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar")
    }
}
