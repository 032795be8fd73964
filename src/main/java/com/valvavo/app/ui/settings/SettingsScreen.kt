package com.valvavo.app.ui.settings

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.valvavo.app.ui.common.PhotoAdjustDialog
import com.valvavo.app.ui.common.UserAvatarView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Configurações: cabeçalho com o perfil do usuário, a lista de entradas e os diálogos que elas
 * abrem (perfil, segurança, privacidade, aparelhos, tema, notificações, armazenamento, contatos,
 * sobre e sair).
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenBackupRestore: () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    val app = remember { ValvaVoApp.getInstance() }
    val prefs = app.preferencesManager
    val apiService = app.apiService
    val db = app.database
    val scope = rememberCoroutineScope()
    val userId = prefs.currentUserId ?: ""
    val username = prefs.currentUsername ?: ""

    val displayName = remember { mutableStateOf(prefs.currentDisplayName ?: username) }
    val userBio = remember { mutableStateOf(prefs.userBio) }
    val userPhone = remember { mutableStateOf(prefs.currentUserPhone ?: "") }
    val userAvatarUrl = remember { mutableStateOf(prefs.userAvatarUrl ?: "") }
    val currentAvatarBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val userRecoveryPhrase = remember { mutableStateOf("") }
    val userPublicKey = remember { mutableStateOf("") }
    val newDisplayNameInput = remember { mutableStateOf("") }
    val newBioInput = remember { mutableStateOf("") }
    val newPhoneInput = remember { mutableStateOf(userPhone.value) }
    val newAvatarUrlInput = remember { mutableStateOf("") }
    val customWebUrlInput = remember { mutableStateOf("") }
    val bitmapToAdjust = remember { mutableStateOf<Bitmap?>(null) }

    val showEditProfileDialog = remember { mutableStateOf(false) }
    val showPhotoAdjustDialog = remember { mutableStateOf(false) }
    val showSecurityDialog = remember { mutableStateOf(false) }
    val showRecoveryPhraseDialog = remember { mutableStateOf(false) }
    val showPrivacyDialog = remember { mutableStateOf(false) }
    val showBlockedDialog = remember { mutableStateOf(false) }
    val showDevicesDialog = remember { mutableStateOf(false) }
    val showThemeAndColorsDialog = remember { mutableStateOf(false) }
    val showNotificationsDialog = remember { mutableStateOf(false) }
    val showStorageDialog = remember { mutableStateOf(false) }
    val showManageContactsDialog = remember { mutableStateOf(false) }
    val showAboutDialog = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }

    // O trabalho de saída continua depois que onLogout fecha esta tela.
    val logoutScope = remember { CoroutineScope(SupervisorJob()) }

    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            val bitmap = try {
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            } catch (_: Exception) { null }
            if (bitmap != null) {
                bitmapToAdjust.value = bitmap
                showPhotoAdjustDialog.value = true
            }
        }
    }

    val tempCameraFile = remember { mutableStateOf<File?>(null) }
    val tempCameraUri = remember { mutableStateOf<Uri?>(null) }
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = tempCameraFile.value
        val bitmap = if (saved && file != null) BitmapFactory.decodeFile(file.absolutePath) else null
        if (bitmap != null) {
            bitmapToAdjust.value = bitmap
            showPhotoAdjustDialog.value = true
        }
    }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCameraCapture(context, takePictureLauncher, tempCameraFile, tempCameraUri)
        else Toast.makeText(context, "Permissão de câmera negada", Toast.LENGTH_SHORT).show()
    }

    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            settingsScreenUserSync(db, userId, apiService, prefs, context, userRecoveryPhrase, userPublicKey,
                displayName, userBio, userPhone, newPhoneInput, userAvatarUrl, currentAvatarBitmap)
        }
    }

    // A entrada "Editar perfil" da lista só copia nome, bio e telefone; a foto atual entra aqui
    // para que salvar sem mexer nela não a apague.
    LaunchedEffect(showEditProfileDialog.value) {
        if (showEditProfileDialog.value) {
            newAvatarUrlInput.value = userAvatarUrl.value
            customWebUrlInput.value = if (userAvatarUrl.value.startsWith("http")) userAvatarUrl.value else ""
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Configurações") }, navigationIcon = { NavigateBackIcon(onBack) })
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                UserAvatarView(
                    avatarBitmap = currentAvatarBitmap.value,
                    avatarUrl = userAvatarUrl.value.ifBlank { null },
                    displayName = displayName.value.ifBlank { username },
                    size = 72.dp,
                    fontSize = 28.sp
                )
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text(displayName.value, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "@$username",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 14.sp,
                        modifier = Modifier.clickable(onClick = CopyUsernameAction(context, username))
                    )
                    if (userBio.value.isNotBlank()) Text(userBio.value, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    if (userPhone.value.isNotBlank()) Text(userPhone.value, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                IconButton(onClick = OpenEditProfileDialog(displayName, newDisplayNameInput, userBio, newBioInput, userPhone, newPhoneInput, userAvatarUrl, newAvatarUrlInput, customWebUrlInput, showEditProfileDialog)) {
                    Icon(Icons.Default.Edit, contentDescription = "Editar perfil")
                }
            }
            HorizontalDivider()
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                content = SettingsLazyContent(
                    displayName, newDisplayNameInput, userBio, newBioInput, userAvatarUrl, newAvatarUrlInput,
                    customWebUrlInput, showEditProfileDialog, currentAvatarBitmap, context, username, userPhone,
                    newPhoneInput, showSecurityDialog, showPrivacyDialog, showDevicesDialog, showThemeAndColorsDialog,
                    showNotificationsDialog, onOpenBackupRestore, showStorageDialog, showManageContactsDialog,
                    showAboutDialog, showLogoutDialog
                )
            )
        }
    }

    if (showEditProfileDialog.value) {
        EditProfileDialog(
            context, userId, newDisplayNameInput, newBioInput, newPhoneInput, newAvatarUrlInput, customWebUrlInput,
            currentAvatarBitmap, bitmapToAdjust, showPhotoAdjustDialog, showEditProfileDialog,
            onPickFromGallery = PickFromGalleryAction(galleryLauncher),
            onTakePhoto = LaunchCameraAction(context, takePictureLauncher, cameraPermissionLauncher, tempCameraFile, tempCameraUri),
            onSave = SaveProfileAction(prefs, context, userId, scope, newDisplayNameInput, newBioInput, newPhoneInput,
                newAvatarUrlInput, displayName, userBio, userPhone, userAvatarUrl, currentAvatarBitmap,
                showEditProfileDialog, apiService, db)
        )
    }
    val toAdjust = bitmapToAdjust.value
    if (showPhotoAdjustDialog.value && toAdjust != null) {
        PhotoAdjustDialog(
            sourceBitmap = toAdjust,
            onDismiss = { showPhotoAdjustDialog.value = false; bitmapToAdjust.value = null },
            onCropFinished = { cropped ->
                scope.launch(Dispatchers.IO) {
                    uploadCroppedAvatar(context, userId, apiService, cropped, currentAvatarBitmap, newAvatarUrlInput, showPhotoAdjustDialog, bitmapToAdjust)
                }
            }
        )
    }
    if (showSecurityDialog.value) SecurityDialog(prefs, userPublicKey, showSecurityDialog, showRecoveryPhraseDialog)
    if (showRecoveryPhraseDialog.value) RecoveryPhraseDialog(context, userRecoveryPhrase, showRecoveryPhraseDialog)
    if (showPrivacyDialog.value) PrivacyDialog(prefs, scope, context, apiService, showPrivacyDialog, showBlockedDialog)
    if (showBlockedDialog.value) BlockedUsersDialog(prefs, scope, context, apiService, showBlockedDialog)
    if (showDevicesDialog.value) DevicesDialog(scope, context, apiService, showDevicesDialog)
    if (showThemeAndColorsDialog.value) ThemeAndColorsDialog(prefs, showThemeAndColorsDialog)
    if (showNotificationsDialog.value) NotificationsDialog(prefs, showNotificationsDialog)
    if (showStorageDialog.value) StorageDialog(context, prefs, showStorageDialog)
    if (showManageContactsDialog.value) ManageContactsDialog(prefs, scope, context, apiService, db, showManageContactsDialog)
    if (showAboutDialog.value) AboutDialog(context, showAboutDialog)
    if (showLogoutDialog.value) {
        LogoutDialog(
            showLogoutDialog,
            onConfirm = SettingsLogoutAction(prefs, logoutScope, context, app.connectionManager, onLogout, showLogoutDialog, db)
        )
    }
}
