package com.valvavo.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.notification.ValvaVoNotificationManager
import kotlin.random.Random

/** Número virtual aleatório de 8 dígitos (o primeiro nunca é zero). */
internal fun generateRandom8Digits(): String = Random.nextInt(10_000_000, 100_000_000).toString()

/**
 * Entrada com número virtual: escolhe (ou gera) um número de 8 dígitos, pede o código por "SMS"
 * (mostrado na tela e numa notificação) e confirma com o código de 4 dígitos.
 */
@Composable
fun VirtualNumberAuthScreen(
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
    onSuccess: () -> Unit
) {
    val uiState = authViewModel.uiState.collectAsState()
    val virtualNumber = remember { mutableStateOf(generateRandom8Digits()) }
    val displayName = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // Número e código do último envio; nulo enquanto o código não foi pedido
    val codeSent = remember { mutableStateOf<AuthUiState.VirtualNumberCodeSent?>(null) }
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val isLoading = uiState.value is AuthUiState.Loading

    LaunchedEffect(Unit) { authViewModel.resetState() }
    LaunchedEffect(uiState.value) {
        when (val state = uiState.value) {
            is AuthUiState.VirtualNumberCodeSent -> {
                codeSent.value = state
                code.value = ""
                ValvaVoNotificationManager.showVirtualSmsNotification(context, state.virtualNumber, state.simulatedCode)
            }
            is AuthUiState.LoginSuccess -> onSuccess()
            else -> {}
        }
    }

    Scaffold(topBar = { AuthTopBar("Número Virtual", onBack) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val sent = codeSent.value
            if (sent == null) {
                Text(
                    "Use um número virtual de 8 dígitos como sua identidade no ValvaVo. Você pode digitar um número ou gerar um aleatório.",
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(20.dp))
                OutlinedTextField(
                    value = virtualNumber.value,
                    onValueChange = { input -> virtualNumber.value = input.filter { it.isDigit() }.take(8) },
                    label = { Text("Número virtual (8 dígitos)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                    trailingIcon = {
                        IconButton(onClick = GenerateVirtualNumberAction(context, virtualNumber)) {
                            Icon(Icons.Default.Casino, contentDescription = "Gerar número aleatório")
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(12.dp))
                AuthTextField(displayName, "Seu nome (opcional)", Modifier.fillMaxWidth(), imeAction = ImeAction.Done)
                Spacer(Modifier.height(8.dp))
                AuthErrorText(uiState.value, Modifier.fillMaxWidth())
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = RequestVirtualNumberCodeAction(focusManager, authViewModel, virtualNumber),
                    enabled = !isLoading,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    ButtonLabelContent(uiState)
                }
            } else {
                Text(
                    "Enviamos um código de 4 dígitos por SMS para o número virtual ${sent.virtualNumber}.",
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(16.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(12.dp))
                        .padding(14.dp)
                ) {
                    Text("SMS recebido", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSecondaryContainer)
                    Text(
                        "Seu código de confirmação é ${sent.simulatedCode}",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSecondaryContainer
                    )
                }
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { input -> code.value = input.filter { it.isDigit() }.take(4) },
                    label = { Text("Código de 4 dígitos") },
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                AuthErrorText(uiState.value, Modifier.fillMaxWidth())
                Spacer(Modifier.height(16.dp))
                AuthSubmitButton("Verificar e Entrar", isLoading) {
                    focusManager.clearFocus()
                    authViewModel.verifyVirtualNumberCode(sent.virtualNumber, code.value, displayName.value.ifBlank { null })
                }
                TextButton(onClick = RequestVirtualNumberCodeAction(focusManager, authViewModel, virtualNumber), enabled = !isLoading) {
                    Text("Reenviar código")
                }
                TextButton(onClick = {
                    codeSent.value = null
                    authViewModel.resetState()
                }) {
                    Text("Usar outro número")
                }
            }
        }
    }
}
