package com.valvavo.app.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.ui.theme.DangerRed

/**
 * Backup criptografado das conversas: cria (no arquivo interno ou num arquivo escolhido) e
 * restaura com a senha do backup; mostra o último backup e a conta do Google Drive guardada.
 */
@Composable
fun BackupRestoreScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val backupState = viewModel.backupState.collectAsState()
    val lastBackupDate = viewModel.lastBackupDate.collectAsState()
    val googleDriveAccount = viewModel.googleDriveAccount.collectAsState()
    val passphrase = remember { mutableStateOf("") }
    val driveAccountInput = remember { mutableStateOf(googleDriveAccount.value ?: "") }
    val inProgress = backupState.value is BackupUiState.InProgress

    val createDocumentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri: Uri? ->
        if (uri != null) viewModel.createEncryptedBackup(passphrase.value, context.contentResolver.openOutputStream(uri))
    }
    val openDocumentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) viewModel.restoreEncryptedBackup(passphrase.value, context.contentResolver.openInputStream(uri))
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Backup e Restauração") }, navigationIcon = { NavigateBackIcon(onBack) }) }
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Último backup: ${lastBackupDate.value}", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(
                value = passphrase.value,
                onValueChange = { passphrase.value = it },
                label = { Text("Senha do backup") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth()
            )
            Button(onClick = { viewModel.createEncryptedBackup(passphrase.value) }, enabled = !inProgress, modifier = Modifier.fillMaxWidth()) {
                Text("Fazer backup agora")
            }
            OutlinedButton(onClick = { createDocumentLauncher.launch("valvavo_backup.enc") }, enabled = !inProgress && passphrase.value.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
                Text("Salvar backup em arquivo")
            }
            Button(onClick = { viewModel.restoreEncryptedBackup(passphrase.value) }, enabled = !inProgress, modifier = Modifier.fillMaxWidth()) {
                Text("Restaurar último backup")
            }
            OutlinedButton(onClick = { openDocumentLauncher.launch(arrayOf("*/*")) }, enabled = !inProgress && passphrase.value.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
                Text("Restaurar de arquivo")
            }

            when (val state = backupState.value) {
                is BackupUiState.InProgress -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.padding(end = 12.dp))
                    Text("Processando...")
                }
                is BackupUiState.Success -> Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(state.message, color = MaterialTheme.colorScheme.primary)
                        TextButton(onClick = { viewModel.clearBackupState() }) { Text("OK") }
                    }
                }
                is BackupUiState.Error -> Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(state.message, color = DangerRed)
                        TextButton(onClick = { viewModel.clearBackupState() }) { Text("OK") }
                    }
                }
                BackupUiState.Idle -> {}
            }

            Text("Google Drive", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Text(googleDriveAccount.value ?: "Nenhuma conta configurada", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(
                value = driveAccountInput.value,
                onValueChange = { driveAccountInput.value = it },
                label = { Text("Conta (e-mail)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedButton(onClick = { viewModel.setGoogleDriveAccount(driveAccountInput.value) }, modifier = Modifier.fillMaxWidth()) {
                Text("Salvar conta")
            }
        }
    }
}
