/*
 * Runs the authentication screens: registration, password login, password reset with a recovery
 * key, and sign-in by an 8-digit virtual number with a 4-character code. Every state goes out
 * through one StateFlow of AuthUiState. Each action first checks its input synchronously; on bad
 * input it sets Error and returns. Otherwise it launches a coroutine in viewModelScope that sets
 * Loading, calls the API, and ends in a success state or Error. A successful sign-in always runs
 * the same steps in order: wipe the database if a different user was stored, save tokens and
 * profile to preferences, drop stale avatar files, upsert a UserEntity, then start the connection,
 * the background service and the push-token sync.
 */
package com.valvavo.app.ui.auth

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.entity.UserEntity
import com.valvavo.app.data.remote.model.LoginRequest
import com.valvavo.app.data.remote.model.RecoverRequest
import com.valvavo.app.data.remote.model.RegisterRequest
import com.valvavo.app.service.ValvaVoBackgroundService
import com.valvavo.app.service.ValvaVoFirebaseService
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AuthViewModel : ViewModel() {

    /**
     * Read once when the ViewModel is built, so ValvaVoApp.instance must already be set; the
     * fields below are taken from it at the same moment.
     */
    private val app = ValvaVoApp.instance
    private val apiService = app.apiClient.apiService
    private val prefs = app.preferencesManager
    private val userDao = app.database.userDao()

    /**
     * Only this class writes the state, and it starts as Idle. Overlapping calls each launch their
     * own coroutine, so whichever one writes last sets the visible state.
     */
    private val _uiState = MutableStateFlow<AuthUiState>(AuthUiState.Idle)
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    /**
     * Creates an account and signs in with it. The success state also carries the server's
     * recovery key so the UI can show it.
     */
    fun register(username: String, password: String, displayName: String) {
        // isBlank also rejects input made only of spaces, so "   " counts as empty.
        if (username.isBlank() || password.isBlank() || displayName.isBlank()) {
            _uiState.value = AuthUiState.Error("Preencha todos os campos obrigatórios.")
            return
        }

        viewModelScope.launch {
            _uiState.value = AuthUiState.Loading
            try {
                // The username is trimmed and lowercased with Locale.ROOT, so " Ana " is sent as
                // "ana" whatever the device language. The password is sent exactly as typed.
                val response = apiService.register(RegisterRequest(username.trim().lowercase(Locale.ROOT), password, displayName.trim()))
                // A 2xx response with no body falls to the else branch. There errorBody() is
                // normally null, so the default message is shown.
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!

                    // Limpar banco antigo em caso de mudança de proprietário do dispositivo
                    val oldUserId = prefs.currentUserId
                    // The wipe runs only when an earlier user id is stored and differs from the
                    // new one. A first sign-in (null id) or the same user keeps the local data. A
                    // failed wipe is ignored, so sign-in still goes ahead.
                    if (oldUserId != null && oldUserId != body.user.id) {
                        try {
                            // Done on Dispatchers.IO because Room's clearAllTables refuses to run
                            // on the main thread.
                            withContext(Dispatchers.IO) { app.database.clearAllTables() }
                        } catch (e: Exception) { /* ignore */ }
                    }

                    // Salva tokens
                    prefs.accessToken = body.tokens.accessToken
                    prefs.refreshToken = body.tokens.refreshToken
                    prefs.currentUserId = body.user.id
                    prefs.currentUsername = body.user.username
                    prefs.currentDisplayName = body.user.displayName
                    prefs.userAvatarUrl = body.user.avatarUrl
                    // Only registration resets the bio to this fixed text; login leaves the stored
                    // bio alone.
                    prefs.userBio = "Disponível no ValvaVo"

                    // Avatar local limpo em novo login/registro
                    try {
                        File(app.filesDir, "avatar_current.jpg").delete()
                        // Registration deletes every file in filesDir whose name starts with
                        // "avatar_", whether or not the server reports an avatar. Login only
                        // deletes avatar files when the server has none.
                        app.filesDir.listFiles()?.forEach { file ->
                            if (file.name.startsWith("avatar_")) file.delete()
                        }
                    } catch (e: Exception) {}

                    // displayName falls back to the username when the server sends none. The
                    // recovery key from the response is stored locally with the user.
                    val user = UserEntity(
                        id = body.user.id,
                        username = body.user.username,
                        displayName = body.user.displayName ?: body.user.username,
                        avatarUrl = body.user.avatarUrl,
                        publicKey = body.user.publicKey,
                        recoveryKeyHash = body.recoveryKey,
                        isOnline = true
                    )
                    // The user row is saved before the connection and services start below, so
                    // they find the new user in the database.
                    userDao.insertOrUpdate(user)

                    app.connectionManager.connect()
                    ValvaVoBackgroundService.start(app)
                    ValvaVoFirebaseService.syncToken(app)

                    _uiState.value = AuthUiState.RegisterSuccess(user, body.recoveryKey)
                } else {
                    // The raw server error text is shown to the user as it comes.
                    val err = response.errorBody()?.string() ?: "Erro ao registrar usuário."
                    _uiState.value = AuthUiState.Error(err)
                }
            } catch (e: Exception) {
                // Any exception, such as a network or parsing failure, ends in Error instead of
                // leaving the state at Loading.
                _uiState.value = AuthUiState.Error("Erro de conexão: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Same flow as register, except the bio is left alone and avatar files are only removed when
     * the server has no avatar.
     */
    fun login(username: String, password: String) {
        if (username.isBlank() || password.isBlank()) {
            _uiState.value = AuthUiState.Error("Digite o nome de usuário e a senha.")
            return
        }

        viewModelScope.launch {
            _uiState.value = AuthUiState.Loading
            try {
                val response = apiService.login(LoginRequest(username.trim().lowercase(Locale.ROOT), password))
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!

                    // Limpar banco antigo em caso de mudança de proprietário do dispositivo
                    val oldUserId = prefs.currentUserId
                    if (oldUserId != null && oldUserId != body.user.id) {
                        try {
                            withContext(Dispatchers.IO) { app.database.clearAllTables() }
                        } catch (e: Exception) { /* ignore */ }
                    }

                    prefs.accessToken = body.tokens.accessToken
                    prefs.refreshToken = body.tokens.refreshToken
                    prefs.currentUserId = body.user.id
                    prefs.currentUsername = body.user.username
                    prefs.currentDisplayName = body.user.displayName
                    prefs.userAvatarUrl = body.user.avatarUrl

                    // Limpa o arquivo local de avatar em caso de remissão da foto no servidor para impedir retorno de fotos velhas
                    if (body.user.avatarUrl.isNullOrBlank()) {
                        try {
                            File(app.filesDir, "avatar_current.jpg").delete()
                            File(app.filesDir, "avatar_${body.user.id}.jpg").delete()
                        } catch (e: Exception) {}
                    }

                    val user = UserEntity(
                        id = body.user.id,
                        username = body.user.username,
                        displayName = body.user.displayName ?: body.user.username,
                        avatarUrl = body.user.avatarUrl,
                        publicKey = body.user.publicKey,
                        isOnline = true
                    )
                    userDao.insertOrUpdate(user)

                    app.connectionManager.connect()
                    ValvaVoBackgroundService.start(app)
                    ValvaVoFirebaseService.syncToken(app)

                    // LoginSuccess carries only the user, with no recovery key.
                    _uiState.value = AuthUiState.LoginSuccess(user)
                } else {
                    val err = response.errorBody()?.string() ?: "Credenciais incorretas."
                    _uiState.value = AuthUiState.Error(err)
                }
            } catch (e: Exception) {
                _uiState.value = AuthUiState.Error("Erro ao conectar ao servidor: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Only resets the password. It stores no tokens, writes no preferences and does not sign in,
     * so the user must then log in.
     */
    fun recoverAccount(username: String, recoveryKey: String, newPassword: String) {
        if (username.isBlank() || recoveryKey.isBlank() || newPassword.isBlank()) {
            _uiState.value = AuthUiState.Error("Preencha todos os campos da recuperação.")
            return
        }

        viewModelScope.launch {
            _uiState.value = AuthUiState.Loading
            try {
                val response = apiService.recover(RecoverRequest(username.trim().lowercase(Locale.ROOT), recoveryKey.trim(), newPassword))
                // Success needs both a 2xx status and success == true in the body. A 2xx response
                // with success false shows the body's error text.
                if (response.isSuccessful && response.body()?.success == true) {
                    _uiState.value = AuthUiState.RecoverySuccess(response.body()?.message ?: "Senha redefinida com sucesso! Faça login.")
                } else {
                    // For a non-2xx response Retrofit's body() is null, so the fixed message is
                    // used, not the server's errorBody.
                    val err = response.body()?.error ?: "Chave de recuperação incorreta."
                    _uiState.value = AuthUiState.Error(err)
                }
            } catch (e: Exception) {
                _uiState.value = AuthUiState.Error("Falha na recuperação: ${e.localizedMessage}")
            }
        }
    }

    fun setServerUrl(url: String) {
        prefs.serverUrl = url
    }

    fun requestVirtualNumberCode(virtualNumber: String, onCodeGenerated: ((String) -> Unit)? = null) {
        // Every non-digit is removed before the length check. "9123-4567" becomes "91234567" and
        // passes, while "+55 9123-4567" keeps 10 digits and is rejected.
        val cleanNumber = virtualNumber.replace(Regex("\\D"), "")
        if (cleanNumber.length != 8) {
            _uiState.value = AuthUiState.Error("O número virtual deve conter exatamente 8 dígitos.")
            return
        }

        viewModelScope.launch {
            _uiState.value = AuthUiState.Loading
            try {
                val response = apiService.requestVirtualNumberCode(mapOf("virtualNumber" to cleanNumber))
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    // The state keeps the cleaned number and the code from the server, so the
                    // verify step can reuse the same number.
                    _uiState.value = AuthUiState.VirtualNumberCodeSent(
                        virtualNumber = cleanNumber,
                        simulatedCode = body.code
                    )
                    // The optional callback runs after the state is set, inside the same coroutine
                    // on viewModelScope's main dispatcher.
                    onCodeGenerated?.invoke(body.code)
                } else {
                    val error = response.errorBody()?.string() ?: "Erro ao gerar código SMS para o número virtual."
                    _uiState.value = AuthUiState.Error(error)
                }
            } catch (e: Exception) {
                _uiState.value = AuthUiState.Error("Erro de conexão: ${e.localizedMessage}")
            }
        }
    }

    fun verifyVirtualNumberCode(virtualNumber: String, code: String, displayName: String? = null) {
        val cleanNumber = virtualNumber.replace(Regex("\\D"), "")
        // Only the trimmed length is checked here, so any 4 characters pass this check.
        val cleanCode = code.trim()

        if (cleanNumber.length != 8) {
            _uiState.value = AuthUiState.Error("O número virtual deve ter 8 dígitos.")
            return
        }
        if (cleanCode.length != 4) {
            _uiState.value = AuthUiState.Error("O código SMS deve conter 4 dígitos.")
            return
        }

        viewModelScope.launch {
            _uiState.value = AuthUiState.Loading
            try {
                // The device model goes in as deviceName. A displayName is added only when the
                // user typed a non-blank one.
                val body = mutableMapOf<String, String>(
                    "virtualNumber" to cleanNumber,
                    "code" to cleanCode,
                    "deviceName" to "Android ${Build.MODEL}"
                )
                if (!displayName.isNullOrBlank()) {
                    body["displayName"] = displayName.trim()
                }

                val response = apiService.verifyVirtualNumberCode(body)
                if (response.isSuccessful && response.body() != null) {
                    val authResponse = response.body()!!

                    // Limpar banco antigo em caso de mudança de proprietário do dispositivo
                    val oldUserId = prefs.currentUserId
                    if (oldUserId != null && oldUserId != authResponse.user.id) {
                        try {
                            withContext(Dispatchers.IO) { app.database.clearAllTables() }
                        } catch (e: Exception) { /* ignore */ }
                    }

                    val serverDisplayName = authResponse.user.displayName
                    // Picks the display name. A real server name wins, e.g. "Maria" stays "Maria".
                    // A server name starting with "ID " gives way to a typed "Ana". With nothing
                    // typed, the server value is kept, and null becomes "ID 91234567". A blank but
                    // non-null server name with nothing typed is kept as blank.
                    val finalDisplayName = when {
                        !serverDisplayName.isNullOrBlank() && !serverDisplayName.startsWith("ID ") -> serverDisplayName
                        !displayName.isNullOrBlank() -> displayName.trim()
                        else -> serverDisplayName ?: "ID $cleanNumber"
                    }

                    prefs.accessToken = authResponse.tokens.accessToken
                    prefs.refreshToken = authResponse.tokens.refreshToken
                    prefs.currentUserId = authResponse.user.id
                    prefs.currentUsername = authResponse.user.username
                    prefs.currentDisplayName = finalDisplayName
                    prefs.userAvatarUrl = authResponse.user.avatarUrl

                    // Same avatar cleanup as login, keyed by the id the server returned.
                    if (authResponse.user.avatarUrl.isNullOrBlank()) {
                        try {
                            File(app.filesDir, "avatar_current.jpg").delete()
                            File(app.filesDir, "avatar_${authResponse.user.id}.jpg").delete()
                        } catch (e: Exception) {}
                    }

                    val user = UserEntity(
                        id = authResponse.user.id,
                        username = authResponse.user.username,
                        displayName = finalDisplayName,
                        avatarUrl = authResponse.user.avatarUrl,
                        publicKey = authResponse.user.publicKey,
                        recoveryKeyHash = null,
                        isOnline = true
                    )
                    // recoveryKeyHash is set to null here because this flow gets no recovery key.
                    userDao.insertOrUpdate(user)

                    // The profile update is sent whenever a name was typed, even when the server's
                    // own name was chosen above. Its response is not checked, and only an
                    // exception is caught, so sign-in always continues.
                    if (!displayName.isNullOrBlank()) {
                        try {
                            apiService.updateProfile(mapOf("displayName" to displayName.trim()))
                        } catch (e: Exception) {
                            // Falha ao atualizar o nome no servidor não impede o login
                        }
                    }

                    app.connectionManager.connect()
                    ValvaVoBackgroundService.start(app)
                    ValvaVoFirebaseService.syncToken(app)

                    _uiState.value = AuthUiState.LoginSuccess(user)
                } else {
                    val error = response.errorBody()?.string() ?: "Código de verificação incorreto."
                    _uiState.value = AuthUiState.Error(error)
                }
            } catch (e: Exception) {
                _uiState.value = AuthUiState.Error("Erro ao verificar código: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Sets the state back to Idle so the UI can clear an Error or success state it has already
     * handled.
     */
    fun resetState() {
        _uiState.value = AuthUiState.Idle
    }
}
