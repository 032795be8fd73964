package com.valvavo.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Button label for confirming. Its RowScope receiver means it is only callable inside a Row, which
 * is what a Material 3 button's content slot provides.
 */
internal val ok: @Composable RowScope.() -> Unit = {
    Text(
        text   = "OK",
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Dismiss label. onSurfaceVariant keeps it visually weaker than the primary-coloured OK beside it.
 */
internal val cancelar: @Composable RowScope.() -> Unit = {
    Text(
        text = "CANCELAR",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Title slot. It has no RowScope receiver because a dialog title is not laid out in a Row.
 */
internal val silenciarNotificacoes: @Composable () -> Unit = {
    Text(
        text = "Silenciar notificações",
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}
