/*
 * Renders an animated card announcing an app update, along with button contents and a byte-size
 * formatter. UpdateBanner shows the card only when the given info reports an update available, and
 * it switches to error colors when the update is mandatory. It reads the download state from
 * AppUpdateManager's shared flow and hands everything to UpdateBannerContent. The formatter turns
 * a byte count into a one-decimal string in B, KB, MB or GB.
 */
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
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import com.valvavo.app.data.remote.AppUpdateManager
import com.valvavo.app.data.remote.UpdateInfo
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow

internal val btn_install: @Composable RowScope.() -> Unit = {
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
 * Text only, with no icon, so it is narrower than btn_install when both appear in the banner.
 */
internal val btn_retry: @Composable RowScope.() -> Unit = {
    Text(
        "Tentar Novamente",
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Banner de atualizacao disponivel (ou obrigatoria).
 *
 * Duas formas de download:
 *   1. Instalar no App
 *   2. Baixar no Navegador
 */
@Composable
fun UpdateBanner(
    info: UpdateInfo?,
    onUpdateClick: () -> Unit,
    onDismiss: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // A null info and a false flag both hide the banner, because the safe call yields null and
    // only true passes.
    val isVisible = info?.isUpdateAvailable == true

    // Expands in from zero height and shrinks out, so content below moves smoothly rather than
    // jumping.
    AnimatedVisibility(
        visible = isVisible,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
        modifier = modifier
    ) {
        // Gives the code below a non-null value; if info is null here, which can happen while the
        // exit animation still runs, nothing is drawn.
        val updateInfo = info ?: return@AnimatedVisibility
        val context = LocalContext.current
        // Collected inside the visible content, so the banner subscribes only while shown and
        // recomposes on each new download state.
        val downloadState by AppUpdateManager.downloadState.collectAsState()
        val mandatory = updateInfo.isMandatory

        // Container and content colors switch together between the error pair and the primary
        // pair, so text keeps its contrast in both modes.
        val containerColor = if (mandatory) {
            MaterialTheme.colorScheme.errorContainer
        } else {
            MaterialTheme.colorScheme.primaryContainer
        }
        val contentColor = if (mandatory) {
            MaterialTheme.colorScheme.onErrorContainer
        } else {
            MaterialTheme.colorScheme.onPrimaryContainer
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = containerColor,
                contentColor = contentColor
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
        ) {
            UpdateBannerContent(
                mandatory = mandatory,
                contentColor = contentColor,
                downloadState = downloadState,
                updateInfo = updateInfo,
                context = context,
                onDismiss = onDismiss,
                onUpdateClick = onUpdateClick
            )
        }
    }
}

/**
 * Formata tamanho de arquivo em bytes para string legivel.
 * Exemplo: 1048576 → "1.0 MB"
 */
internal fun formatFileSize(bytes: Long): String {
    // Zero and negative sizes return early, which also keeps log10 away from input where it would
    // give -infinity or NaN.
    if (bytes <= 0) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB")
    // The unit index is the floor of log base 1024: 1,500,000 bytes gives about 2.06, so MB, and
    // 1023 gives about 0.9999, so B; anything past GB stays in GB.
    val digitGroups = (log10(bytes.toDouble()) / log10(1024.0)).toInt().coerceIn(0, units.lastIndex)
    val size = bytes.toDouble() / 1024.0.pow(digitGroups)
    // Locale.US keeps a period as the decimal mark on any device, so 1,500,000 bytes prints as
    // "1.4 MB".
    return String.format(Locale.US, "%.1f %s", size, units[digitGroups])
}
