/*
 * Adds one settings card to a lazy list, with rows for checking app updates, opening the about
 * dialog and starting logout, separated by inset dividers. The about and logout rows only set
 * shared MutableState flags to true, so the screen that owns those flags must read them to show
 * and later dismiss the dialogs. The update row starts its check and gives immediate feedback with
 * a toast.
 */
package com.valvavo.app.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvavo.app.data.remote.AppUpdateManager
import com.valvavo.app.ui.theme.DangerRed

/**
 * The context is used only to build the toast, and both flags are owned and observed by the
 * caller.
 */
class SettingsAccountItem(
    private val context: Context,
    private val showAboutDialog: MutableState<Boolean>,
    private val showLogoutDialog: MutableState<Boolean>
) {
    /**
     * Because this is a member extension, callers must bring an instance into scope inside a
     * LazyListScope (for example, with(item) { invoke() }). Each call adds exactly one list item.
     */
    fun LazyListScope.invoke() {
        item {
            SettingsCard {
                // The toast is shown right after checkUpdate() is called, so it confirms that the
                // tap started a check, not what the check found.
                SettingsRowItem(
                    icon = Icons.Default.SystemUpdate,
                    title = "Atualizações do Aplicativo",
                    subtitle = "Versão instalada: v1.1.14",
                    onClick = {
                        AppUpdateManager.checkUpdate()
                        Toast.makeText(context, "Verificando atualizações...", Toast.LENGTH_SHORT).show()
                    }
                )
                // The 16.dp horizontal inset and the 0.4 alpha keep the separators lighter than
                // the card content, and the same styling is used between every row.
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                )
                SettingsRowItem(
                    icon = Icons.Default.Info,
                    title = "Sobre o ValvaVo",
                    subtitle = "Versão v1.1.14 e detalhes do app",
                    onClick = { showAboutDialog.value = true }
                )
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                )
                // The DangerRed tint on both icon and text sets this row apart, and tapping it
                // only asks for confirmation through the flag rather than logging out directly.
                SettingsRowItem(
                    icon = Icons.AutoMirrored.Filled.ExitToApp,
                    title = "Sair da Conta",
                    subtitle = "Encerrar sessão de forma segura neste aparelho",
                    iconTint = DangerRed,
                    textTint = DangerRed,
                    onClick = { showLogoutDialog.value = true }
                )
            }
        }
    }
}
