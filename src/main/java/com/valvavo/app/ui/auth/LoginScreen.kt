package com.valvavo.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.ValvaVoApp

/**
 * Login com nome de usuário e senha. Também permite trocar o endereço do servidor.
 */
@Composable
fun LoginScreen(
    viewModel: AuthViewModel,
    onRegisterClick: () -> Unit,
    onRecoveryClick: () -> Unit,
    onTermsLoginClick: () -> Unit,
    onPrivacyLoginClick: () -> Unit,
    onLoginSuccess: () -> Unit
) {
    val uiState = viewModel.uiState.collectAsState()
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val showServerDialog = remember { mutableStateOf(false) }
    val serverUrlInput = remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    val isLoading = uiState.value is AuthUiState.Loading
    val doLogin = {
        focusManager.clearFocus()
        viewModel.login(username.value, password.value)
    }

    // Estado de outra tela de autenticação não vale aqui
    LaunchedEffect(Unit) { viewModel.resetState() }
    LaunchedEffect(uiState.value) {
        if (uiState.value is AuthUiState.LoginSuccess) onLoginSuccess()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Entrar", fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = {
                        serverUrlInput.value = ValvaVoApp.instance.preferencesManager.serverUrl
                        showServerDialog.value = true
                    }) {
                        Icon(Icons.Default.Dns, contentDescription = "Servidor")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Bem-vindo de volta", fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("Entre com seu nome de usuário e senha.", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(24.dp))
            AuthTextField(username, "Nome de usuário", Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
            AuthPasswordField(password, "Senha", Modifier.fillMaxWidth(), onDone = doLogin)
            Spacer(Modifier.height(8.dp))
            AuthErrorText(uiState.value, Modifier.fillMaxWidth())
            Spacer(Modifier.height(16.dp))
            AuthSubmitButton("Entrar", isLoading, doLogin)
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onRecoveryClick) { Text("Esqueci minha senha") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Não tem conta?", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                TextButton(onClick = onRegisterClick) { Text("Criar conta", fontWeight = FontWeight.Bold) }
            }
            Spacer(Modifier.height(24.dp))
            Text(
                "Ao entrar, você concorda com os",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onTermsLoginClick) { Text("Termos de Uso", fontSize = 12.sp) }
                Text("e a", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                TextButton(onClick = onPrivacyLoginClick) { Text("Política de Privacidade", fontSize = 12.sp) }
            }
        }
    }

    if (showServerDialog.value) {
        AlertDialog(
            onDismissRequest = { showServerDialog.value = false },
            title = { Text("Servidor") },
            text = {
                AuthTextField(serverUrlInput, "Endereço do servidor", Modifier.fillMaxWidth(), KeyboardType.Uri, ImeAction.Done)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (serverUrlInput.value.isNotBlank()) viewModel.setServerUrl(serverUrlInput.value.trim())
                        showServerDialog.value = false
                    }
                ) { Text("Salvar") }
            },
            dismissButton = {
                TextButton(onClick = { showServerDialog.value = false }) { Text("Cancelar") }
            }
        )
    }
}
