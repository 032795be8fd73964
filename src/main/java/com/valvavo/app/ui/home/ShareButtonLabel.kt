/*
 * Share button text that shows a sending message while posting and the share label otherwise,
 * recomposing when the posting flag changes.
 */
package com.valvavo.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
fun RowScope.ShareButtonLabel(
    isPostingStatus: MutableState<Boolean>
) {
    Text(if (isPostingStatus.value) "Enviando..." else "Compartilhar", color = Color.White)
}
