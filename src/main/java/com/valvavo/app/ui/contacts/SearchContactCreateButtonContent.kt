/*
 * Button content that shows a small white 18dp progress spinner while isCreatingGroup is true, and
 * the "Criar Grupo" label otherwise.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Button content composable for "Criar Grupo"
internal class SearchContactCreateButtonContent(
    private val isCreatingGroup: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading the state value here makes Compose redraw this content when a create request
        // starts and again when it ends.
        if (isCreatingGroup.value) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text("Criar Grupo")
        }
    }

}
