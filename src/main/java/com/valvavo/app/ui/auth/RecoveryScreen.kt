package com.valvavo.app.ui.auth

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Recuperação de conta: usuário, chave de recuperação e nova senha. Ao concluir volta para o login.
 */
@Composable
fun RecoveryScreen(
    viewModel: AuthViewModel,
    onBack: () -> Unit,
    onRecoverySuccess: () -> Unit
) {
    val uiState = viewModel.uiState.collectAsState()
    val username = remember { mutableStateOf("") }
    val recoveryKey = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val isLoading = uiState.value is AuthUiState.Loading
    val doRecover = {
        focusManager.clearFocus()
        viewModel.recoverAccount(username.value, recoveryKey.value, newPassword.value)
    }

    LaunchedEffect(Unit) { viewModel.resetState() }
    LaunchedEffect(uiState.value) {
        val state = uiState.value
        if (state is AuthUiState.RecoverySuccess) {
            Toast.makeText(context, state.message, Toast.LENGTH_LONG).show()
            viewModel.resetState()
            onRecoverySuccess()
        }
    }

    Scaffold(topBar = { AuthTopBar("Recuperar Conta", onBack) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "Informe seu nome de usuário e a chave de recuperação recebida no cadastro para definir uma nova senha.",
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(20.dp))
            AuthTextField(username, "Nome de usuário", Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
            AuthTextField(recoveryKey, "Chave de recuperação", Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
            AuthPasswordField(newPassword, "Nova senha", Modifier.fillMaxWidth(), onDone = doRecover)
            Spacer(Modifier.height(8.dp))
            AuthErrorText(uiState.value, Modifier.fillMaxWidth())
            Spacer(Modifier.height(16.dp))
            AuthSubmitButton("Redefinir Senha", isLoading, doRecover)
        }
    }
}
