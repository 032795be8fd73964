/*
 * Renders the body of an app-update banner: a title row with an optional close button, the message
 * and new version when they are not blank, and a row of controls chosen by the current download
 * state. The caller owns all state. It passes `downloadState` and `updateInfo` in, and taps leave
 * through `onUpdateClick`, `onDismiss` or the action objects built here from `context` and
 * `updateInfo`. Idle offers an in-app and a browser update, Downloading shows progress with a
 * cancel button, ReadyToInstall shows one install button, and Error shows the message with two
 * retry buttons.
 */
package com.valvavo.app.ui.common

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.data.remote.UpdateDownloadState
import com.valvavo.app.data.remote.UpdateInfo

/**
 * Conteúdo do banner de atualização: título, mensagem e as ações de cada estado do download
 * (instalar no app ou no navegador, progresso com cancelar, instalar o APK baixado, tentar de novo).
 */
@Composable
internal fun UpdateBannerContent(
    mandatory: Boolean,
    contentColor: Color,
    downloadState: UpdateDownloadState,
    updateInfo: UpdateInfo,
    context: Context,
    onDismiss: (() -> Unit)?,
    onUpdateClick: () -> Unit
) {
    Column(modifier = Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank title falls back to the fixed heading. `weight(1f)` gives the title the
            // row's free width, which pushes the close button to the right edge.
            Text(
                updateInfo.title.ifBlank { "Atualização Disponível" },
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
                color = contentColor,
                modifier = Modifier.weight(1f)
            )
            // Atualização obrigatória não pode ser dispensada
            if (onDismiss != null && !mandatory) {
                // With `onDismiss` null there is no close control at all, even for an optional
                // update.
                IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                    CloseIconLabel(contentColor)
                }
            }
        }
        // The message and version lines are each skipped when blank, so an update with neither
        // shows only the title and the controls.
        if (updateInfo.message.isNotBlank()) {
            Text(updateInfo.message, fontSize = 13.sp, color = contentColor, modifier = Modifier.padding(top = 4.dp))
        }
        if (updateInfo.latestVersion.isNotBlank()) {
            // Drawn at 80% of `contentColor`'s alpha so the version reads as secondary to the
            // message above it.
            Text("Nova versão: ${updateInfo.latestVersion}", fontSize = 12.sp, color = contentColor.copy(alpha = 0.8f), modifier = Modifier.padding(top = 2.dp))
        }

        // Filled buttons invert the banner colours: `contentColor` becomes the background and the
        // label turns white. One instance serves the Idle install button, the install button and
        // the Error retry button.
        val buttonColors = ButtonDefaults.buttonColors(containerColor = contentColor, contentColor = Color.White)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            when (downloadState) {
                is UpdateDownloadState.Idle -> {
                    // Only this branch uses the caller's `onUpdateClick`. The outlined button gets
                    // its click handler from `BrowserUpdateAction`, built from the same `context`
                    // and `updateInfo`.
                    Button(onClick = onUpdateClick, colors = buttonColors, content = btn_install)
                    OutlinedButton(onClick = BrowserUpdateAction(context, updateInfo)) { BrowserButtonLabel(contentColor) }
                }
                is UpdateDownloadState.Downloading -> {
                    // `weight(1f)` lets the progress bar and byte count fill whatever width the
                    // cancel button leaves.
                    Column(modifier = Modifier.weight(1f)) {
                        // Sem tamanho total conhecido o progresso vem negativo: barra indeterminada
                        if (downloadState.progress >= 0f) {
                            // The determinate bar reads its value through
                            // `DownloadProgressProvider`, which wraps the current Downloading
                            // state.
                            LinearProgressIndicator(progress = DownloadProgressProvider(downloadState), modifier = Modifier.fillMaxWidth(), color = contentColor)
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = contentColor)
                        }
                        // The total appears only when `totalBytes` is above zero. With `totalBytes
                        // = 0` the text shows just the downloaded amount next to an indeterminate
                        // bar.
                        Text(
                            if (downloadState.totalBytes > 0) "Baixando… ${formatFileSize(downloadState.downloadedBytes)} de ${formatFileSize(downloadState.totalBytes)}"
                            else "Baixando… ${formatFileSize(downloadState.downloadedBytes)}",
                            fontSize = 12.sp,
                            color = contentColor,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }
                    OutlinedButton(onClick = CancelDownloadAction) { CancelButtonLabel(contentColor) }
                }
                is UpdateDownloadState.ReadyToInstall -> {
                    // The click handler is built from the ReadyToInstall state itself, so it acts
                    // on whatever that state carries.
                    Button(onClick = InstallApkAction(context, downloadState), colors = buttonColors) {
                        Text("Instalar", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
                is UpdateDownloadState.Error -> {
                    // The retry buttons use `InAppUpdateAction` and `RetryBrowserUpdateAction`,
                    // not `onUpdateClick`, so a retry from this state does not pass through the
                    // caller's update callback.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(downloadState.message, fontSize = 12.sp, color = contentColor)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 6.dp)) {
                            Button(onClick = InAppUpdateAction(context, updateInfo), colors = buttonColors, content = btn_retry)
                            OutlinedButton(onClick = RetryBrowserUpdateAction(context, updateInfo)) { BrowserButtonLabel(contentColor) }
                        }
                    }
                }
            }
        }
    }
}
