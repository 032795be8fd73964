/*
 * Draws an arrow-back icon button that calls the given callback when tapped. The icon has a null
 * content description, so accessibility services treat it as decorative.
 */
package com.valvavo.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun NavigateBackIcon(onNavigateBack: () -> Unit) {
    IconButton(
        onClick = onNavigateBack
    ) {
        Icon(Icons.Default.ArrowBack, contentDescription = null)
    }
}
