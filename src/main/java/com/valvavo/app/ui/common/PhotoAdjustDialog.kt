package com.valvavo.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * White tint assumes a dark backdrop behind this icon; on a light surface it would vanish.
 */
internal val ic_close: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Cancelar",
        tint = Color.White
    )
}

/**
 * The only icon here with a fixed 28dp size and a hard-coded green tint, not the theme colour, so
 * it stands out from the close icon.
 */
internal val ic_check: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Check,
        contentDescription = "Concluir",
        tint = Color(0xFF25D366),
        modifier = Modifier.size(28.dp)
    )
}

/**
 * The icon has a null contentDescription because the Text that follows already names the action
 * for accessibility.
 */
internal val btn_rotate: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.RotateRight,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text("Girar 90°", fontSize = 13.sp)
}

internal val btn_reset: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text("Restaurar", fontSize = 13.sp)
}

/**
 * White text, unlike btn_done, so it relies on the same dark backdrop as ic_close.
 */
internal val btn_cancel: @Composable RowScope.() -> Unit = {
    Text("Cancelar", color = Color.White)
}

internal val btn_done: @Composable RowScope.() -> Unit = {
    Text("Concluir", fontWeight = FontWeight.Bold)
}
