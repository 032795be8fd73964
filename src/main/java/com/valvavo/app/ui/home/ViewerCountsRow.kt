/*
 * Builds the white summary row for a status: an up-arrow and an eye icon, then one line counting
 * views and, when there are any, reactions. Only the sizes of the two lists are used; their
 * entries are never read. The row has 16 dp horizontal and 8 dp vertical padding, and its children
 * are centered vertically.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.data.remote.model.StatusReactionDto
import com.valvavo.app.data.remote.model.StatusViewDto

internal class ViewerCountsRow(
    private val viewsList: List<StatusViewDto>,
    private val reactionsList: List<StatusReactionDto>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both icons pass a null content description, so screen readers treat them as
            // decorative and skip them.
            Icon(Icons.Default.KeyboardArrowUp, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
            Spacer(Modifier.width(4.dp))
            Icon(Icons.Default.Visibility, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
            Spacer(Modifier.width(6.dp))
            // Picks Portuguese wording by count: 0 gives the no-views text, 1 the singular form,
            // and any larger count such as 5 gives "5 visualizações".
            val viewsText = when (viewsList.size) {
                0 -> "Nenhuma visualização"
                1 -> "1 visualização"
                else -> "${viewsList.size} visualizações"
            }
            // The reaction part is appended only when there is at least one reaction, so 0
            // reactions adds nothing, 1 adds " • 1 reação" and 2 adds " • 2 reações".
            val reactionsText = if (reactionsList.isNotEmpty()) " • ${reactionsList.size} ${if (reactionsList.size == 1) "reação" else "reações"}" else ""
            // Both parts are joined into one Text, so 3 views and 1 reaction show "3 visualizações
            // • 1 reação".
            Text(viewsText + reactionsText, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
