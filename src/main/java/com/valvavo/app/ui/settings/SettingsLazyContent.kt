package com.valvavo.app.ui.settings

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvavo.app.ui.theme.SurfaceVariant

/**
 * Builds the settings list as the content lambda of a LazyColumn. It only reads or flips the
 * passed-in MutableState holders, so the dialogs they control must be shown by whoever owns that
 * state. Several parameters, such as context, username, the avatar and phone states and the web
 * URL input, are never read here.
 */
class SettingsLazyContent(
    private val displayNameDelegate: MutableState<String>,
    private val newDisplayNameInputDelegate: MutableState<String>,
    private val userBioDelegate: MutableState<String>,
    private val newBioInputDelegate: MutableState<String>,
    private val userAvatarUrlDelegate: MutableState<String>,
    private val newAvatarUrlInputDelegate: MutableState<String>,
    private val customWebUrlInputDelegate: MutableState<String>,
    private val showEditProfileDialogDelegate: MutableState<Boolean>,
    private val currentAvatarBitmapDelegate: MutableState<Bitmap?>,
    private val context: Context,
    private val username: String,
    private val userPhoneDelegate: MutableState<String>,
    private val newPhoneInputDelegate: MutableState<String>,
    private val showSecurityDialogDelegate: MutableState<Boolean>,
    private val showPrivacyDialogDelegate: MutableState<Boolean>,
    private val showDevicesDialogDelegate: MutableState<Boolean>,
    private val showThemeAndColorsDialogDelegate: MutableState<Boolean>,
    private val showNotificationsDialogDelegate: MutableState<Boolean>,
    private val onNavigateToBackup: () -> Unit,
    private val showStorageDialogDelegate: MutableState<Boolean>,
    private val showManageContactsDialogDelegate: MutableState<Boolean>,
    private val showAboutDialogDelegate: MutableState<Boolean>,
    private val showLogoutDialogDelegate: MutableState<Boolean>,
    ) : Function1<LazyListScope, Unit> {
    /**
     * Emits one lazy item per section, with each divider and the bottom spacer as separate items.
     * Moving a SettingsItem between items changes which rows are composed and recycled together.
     */
    override fun invoke(scope: LazyListScope) {
        val lazyColumn = scope
        // The edit action copies the current name, bio and phone into the input states before
        // opening the dialog, so the dialog always starts from the saved values rather than from an
        // abandoned earlier edit.
        lazyColumn.item(content = {
                    val displayName = displayNameDelegate
                    val newDisplayNameInput = newDisplayNameInputDelegate
                    val userBio = userBioDelegate
                    val newBioInput = newBioInputDelegate
                    val showEditProfileDialog = showEditProfileDialogDelegate
                    // === Profile Section ===
                    SettingsGroupTitle(title = "Perfil")
                    
                    // Editar nome e bio
                    SettingsItem(
                        emoji = "✏️",
                        title = "Editar perfil",
                        subtitle = displayName.value,
                        onClick = {
                            newDisplayNameInput.value = displayName.value
                            newBioInput.value = userBio.value
                            newPhoneInputDelegate.value = userPhoneDelegate.value
                            showEditProfileDialog.value = true
                        }
                    )
                }
        )
        // Section dividers share the same colour and 0.8dp thickness; keep them uniform when
        // adding a section.
        lazyColumn.item(content = { Divider(color = SurfaceVariant, thickness = 0.8.dp) })
        lazyColumn.item(content = {
                    val showSecurityDialog = showSecurityDialogDelegate
                    val showPrivacyDialog = showPrivacyDialogDelegate
                    val showDevicesDialog = showDevicesDialogDelegate
                    // === Security Section (Segurança e Privacidade) ===
                    SettingsGroupTitle(title = "Segurança e Privacidade")
                    
                    SettingsItem(
                        emoji = "🔒",
                        title = "Segurança",
                        subtitle = "Criptografia e autenticação",
                        onClick = { 
                            showSecurityDialog.value = true 
                        }
                    )
                    
                    SettingsItem(
                        emoji = "🛡️",
                        title = "Privacidade",
                        subtitle = "Controle quem pode te encontrar",
                        onClick = { 
                            showPrivacyDialog.value = true 
                        }
                    )
                    
                    SettingsItem(
                        emoji = "📱",
                        title = "Dispositivos conectados",
                        subtitle = "Gerencie WhatsApp Web, etc.",
                        onClick = { 
                            showDevicesDialog.value = true 
                        }
                    )
                }
        )
        lazyColumn.item(content = { Divider(color = SurfaceVariant, thickness = 0.8.dp) })
        lazyColumn.item(content = {
                    val showThemeAndColorsDialog = showThemeAndColorsDialogDelegate
                    val showNotificationsDialog = showNotificationsDialogDelegate
                    // === Theme Section (Aparência) ===
                    SettingsGroupTitle(title = "Aparência")
                    
                    SettingsItem(
                        emoji = "🎨",
                        title = "Temas e Cores",
                        subtitle = "Personalizar aparência do app",
                        onClick = { 
                            showThemeAndColorsDialog.value = true 
                        }
                    )
                    
                    SettingsItem(
                        emoji = "🔔",
                        title = "Notificações",
                        subtitle = "Gerenciar sons e alertas",
                        onClick = { 
                            showNotificationsDialog.value = true 
                        }
                    )
                }
        )
        lazyColumn.item(content = { Divider(color = SurfaceVariant, thickness = 0.8.dp) })
        // Backup is the only entry that navigates away through onNavigateToBackup instead of
        // setting a dialog flag.
        lazyColumn.item(content = {
                    val showStorageDialog = showStorageDialogDelegate
                    val showManageContactsDialog = showManageContactsDialogDelegate
                    // === Backup Section (Backup e Restauração) ===
                    SettingsGroupTitle(title = "Backup e Restauração")
                    
                    SettingsItem(
                        emoji = "💾",
                        title = "Fazer backup",
                        subtitle = "Faça backup das suas conversas",
                        onClick = { 
                            onNavigateToBackup()
                        }
                    )
                    
                    SettingsItem(
                        emoji = "📦",
                        title = "Armazenamento",
                        subtitle = "Gerenciar espaço ocupado",
                        onClick = { 
                            showStorageDialog.value = true 
                        }
                    )
                    
                    SettingsItem(
                        emoji = "👥",
                        title = "Gerenciar Contatos",
                        subtitle = "Adicionar, editar e remover contatos",
                        onClick = {
                            showManageContactsDialog.value = true
                        }
                    )
                }
        )
        lazyColumn.item(content = { Divider(color = SurfaceVariant, thickness = 0.8.dp) })
        // Logout only raises the confirmation flag with isRed set; the actual sign-out must happen
        // in whatever handles showLogoutDialog.
        lazyColumn.item(content = {
                    val showAboutDialog = showAboutDialogDelegate
                    val showLogoutDialog = showLogoutDialogDelegate
                    // === About & Logout Section (Sobre e Sair) ===
                    SettingsGroupTitle(title = "Sobre e Conta")
                    
                    SettingsItem(
                        emoji = "ℹ️",
                        title = "Sobre o app",
                        subtitle = "Versão, políticas e termos",
                        onClick = { 
                            showAboutDialog.value = true 
                        }
                    )
                    
                    SettingsItem(
                        emoji = "🚪",
                        title = "Sair da conta",
                        subtitle = "Desconecta do app",
                        onClick = {
                            showLogoutDialog.value = true
                        },
                        isRed = true
                    )
                }
        )
        // Trailing 32dp spacer keeps the last row clear of the bottom edge of the list.
        lazyColumn.item(content = { Spacer(modifier = Modifier.height(32.dp)) })
    }

}
