/*
 * Renders how many statuses the given list holds as a small, bold, green, padded label.
 */
package com.valvavo.app.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.data.remote.model.StatusDto

@Composable
internal fun HomeScreenStatusCount(
    userStatuses: List<StatusDto>
) {
    // The text is the plain list size, so an empty list shows 0.
    Text(
        text = userStatuses.size.toString(),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = Color(0xFF25D366),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
