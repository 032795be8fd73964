/*
 * Shows the send button's content, swapping the send icon for a small white spinner while
 * isPostingStatus is true.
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

@Composable
        internal fun voiceStatusSendContent(isPostingStatus: MutableState<Boolean>) {
            // Reading the state value here makes the composable recompose whenever the busy flag
            // changes.
            if (isPostingStatus.value) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 2.5f.dp)
            } else {
                Icon(imageVector = Icons.Default.Send, contentDescription = "Publicar Flash de Voz", modifier = Modifier.size(26.dp))
            }
        }
