/*
 * Draws the save button's content: the label, with a small white progress spinner and a gap before
 * it while isSavingPerms is true. The state is read inside the composable, so the content
 * recomposes when saving starts or ends.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class SaveButtonContentLambda(
    private val isSavingPerms: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        if (isSavingPerms.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp)
            // Keeps the spinner apart from the label.
            Spacer(Modifier.width(6.dp))
        }
        Text("Salvar")
    }
}
