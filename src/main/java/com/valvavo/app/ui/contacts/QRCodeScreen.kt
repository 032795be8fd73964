package com.valvavo.app.ui.contacts

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.AddContactRequest
import com.valvavo.app.ui.common.UserAvatarView
import kotlinx.coroutines.launch

/**
 * Código do usuário (o @username que o QR leva) e a leitura de um código recebido: o usuário
 * encontrado vira contato e a conversa com ele é aberta por [onAddedSuccessfully].
 */
@Composable
fun QRCodeScreen(
    onBack: () -> Unit,
    onAddedSuccessfully: (String, String, String) -> Unit,
) {
    val context = LocalContext.current
    val app = remember { ValvaVoApp.getInstance() }
    val prefs = app.preferencesManager
    val scope = rememberCoroutineScope()
    val scannedCode = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val username = prefs.currentUsername ?: ""
    val displayName = prefs.currentDisplayName ?: username

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("QR Code") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar") } }
            )
        }
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            UserAvatarView(avatarUrl = prefs.userAvatarUrl, displayName = displayName, size = 88.dp, fontSize = 32.sp)
            Text(displayName, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("@$username", color = MaterialTheme.colorScheme.primary, fontSize = 16.sp)
            Text("Mostre este código para ser adicionado", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            OutlinedTextField(
                value = scannedCode.value,
                onValueChange = { scannedCode.value = it },
                label = { Text("Código lido (@username)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                enabled = !isLoading.value && scannedCode.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    val term = scannedCode.value.trim().removePrefix("@")
                    scope.launch {
                        isLoading.value = true
                        try {
                            val found = app.apiService.searchUsers(term).body()?.firstOrNull { it.username.equals(term, true) || it.id == term }
                            if (found == null) {
                                Toast.makeText(context, "Usuário não encontrado", Toast.LENGTH_SHORT).show()
                            } else {
                                app.apiService.addContact(AddContactRequest(found.id))
                                val name = found.displayName?.takeIf { it.isNotBlank() } ?: found.username
                                Toast.makeText(context, "$name adicionado aos contatos!", Toast.LENGTH_SHORT).show()
                                startChatWithUser(scope, onAddedSuccessfully, app.apiService, context, app.database, isLoading, found.id, name, found.username, found.avatarUrl)
                            }
                        } catch (e: Exception) {
                            Toast.makeText(context, "Erro: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                        } finally {
                            isLoading.value = false
                        }
                    }
                }
            ) { Text(if (isLoading.value) "Buscando..." else "Adicionar contato") }
        }
    }
}
