/*
 * Shows the publish button's icon as a composable lambda object, drawing a white progress spinner
 * while the shared boolean is true and a send icon otherwise. Because invoke reads the
 * MutableState's value, Compose recomposes this icon whenever that flag changes.
 */
package com.valvavo.app.ui.home

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PublishStatusIcon(
    private val isPostingStatus: MutableState<Boolean>
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Reading the state here ties recomposition to the posting flag.
        if (isPostingStatus.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
                strokeWidth = 2.5.dp
            )
        } else {
            // The send icon is 26dp while the spinner is 24dp.
            Icon(Icons.Default.Send, contentDescription = "Publicar Flash", modifier = Modifier.size(26.dp))
        }
    }
}
