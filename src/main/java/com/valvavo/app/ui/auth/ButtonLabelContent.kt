/*
 * Picks what an auth button shows from the current AuthUiState: a 24dp white spinner while
 * Loading, and a bold 16sp label in every other state. The RowScope receiver means it can only be
 * called inside a Row scope, such as a Button's content.
 */
package com.valvavo.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Helper for button label content: a spinner while loading, otherwise the label
@Composable
internal fun RowScope.ButtonLabelContent(
    uiState: State<AuthUiState>
) {
    // Reading uiState.value here makes this composable recompose whenever the state changes.
    if (uiState.value is AuthUiState.Loading) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
    } else {
        Text("Avançar e Receber SMS", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
