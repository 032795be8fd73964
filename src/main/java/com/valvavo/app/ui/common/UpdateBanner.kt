package com.valvavo.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The icon is decorative (null description). The 6dp spacer and 13sp text match the photo dialog
 * buttons.
 */
internal val ic_download: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.SystemUpdate,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        "Instalar Atualização",
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Text only, with no icon, so it is narrower than ic_download when both appear in the banner.
 */
internal val btn_retry: @Composable RowScope.() -> Unit = {
    Text(
        "Tentar Novamente",
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}
