package com.valvavo.app.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class CreateStickerCell(private val createStickerLauncher: ManagedActivityResultLauncher<String, Uri?>) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        val shape = RoundedCornerShape(12.dp)
        // The container uses the border and icon color at 15% opacity (alpha 0.15f), so the fill
        // shows only as a light tint behind the fully opaque border, icon and label.
        val containerColor = Color(0xFF25D366).copy(alpha = 0.15f)
        val border = BorderStroke(1.dp, Color(0xFF25D366))
        // aspectRatio(1f) makes the tile as tall as its grid column is wide, matching the square
        // sticker cells. Because clickable sits on the Surface's modifier, the whole tile starts
        // the launch, not just the icon or the label.
        Surface(
            modifier = Modifier
                .aspectRatio(1f)
                .clickable { createStickerLauncher.launch("image/*") },
            shape = shape,
            color = containerColor,
            border = border
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A null contentDescription keeps the icon out of accessibility announcements, and
                // the text label below gives the tile its readable name.
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = null,
                    tint = Color(0xFF25D366),
                    modifier = Modifier.size(32.dp)
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "Criar",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF25D366),
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
