/*
 * UI states for a backup task: idle, running, or finished with a success or error message.
 */
package com.valvavo.app.ui.settings

sealed class BackupUiState {
    object Idle : BackupUiState()
    object InProgress : BackupUiState()
    data class Success(val message: String) : BackupUiState()
    data class Error(val message: String) : BackupUiState()
}
