/*
 * Adds one settings card to a lazy list with three data-related rows: storage, contact management
 * and conversation backup. The storage and contact rows set caller-owned MutableState flags to
 * true, leaving it to the screen to show and reset the matching dialogs. The backup row differs
 * because it calls a navigation callback and leaves the screen instead of opening a dialog.
 */
package com.valvavo.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Tapping a row hands work back through these three constructor values, since this class holds no
 * state of its own.
 */
class SettingsDataItem(
    private val onNavigateToBackup: () -> Unit,
    private val showStorageDialog: MutableState<Boolean>,
    private val showManageContactsDialog: MutableState<Boolean>
) {
    /**
     * This is a member extension, so it must be invoked with an instance in scope inside a
     * LazyListScope, and each call adds a single item.
     */
    fun LazyListScope.invoke() {
        item {
            SettingsCard {
                SettingsRowItem(
                    icon = Icons.Default.Storage,
                    title = "Armazenamento & Mídia",
                    subtitle = "Limpar cache, qualidade de fotos em HD e controle de dados",
                    onClick = { showStorageDialog.value = true }
                )
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                )
                SettingsRowItem(
                    icon = Icons.Default.People,
                    title = "Gerenciar Contatos",
                    subtitle = "Bloquear ou excluir contatos da lista",
                    onClick = { showManageContactsDialog.value = true }
                )
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                )
                // The callback is passed as onClick unchanged, so each tap calls
                // onNavigateToBackup once with no flag in between.
                SettingsRowItem(
                    icon = Icons.Default.CloudSync,
                    title = "Backup das Conversas",
                    subtitle = "Backup criptografado local e restauração",
                    onClick = onNavigateToBackup
                )
            }
        }
    }
}
