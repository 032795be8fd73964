/*
 * Builds the settings screen's list body as a function of LazyListScope, so an instance can be
 * handed straight to a lazy column as its content and is invoked there to add the rows. Each row
 * either sets one of the caller's MutableState flags to true or calls the backup callback. The
 * states belong to the caller, and nothing here sets any flag back to false. Groups always appear
 * in the same order: profile, security and privacy, appearance, backup and storage, then account.
 * Dividers separate the groups and a spacer closes the list.
 */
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
 * Holds the caller's state objects by reference, so a write from any row's click handler is seen
 * by the caller and recomposes whatever reads that state.
 */
class SettingsLazyContent(
    private val displayName: MutableState<String>,
    private val newDisplayNameInput: MutableState<String>,
    private val userBio: MutableState<String>,
    private val newBioInput: MutableState<String>,
    private val userAvatarUrl: MutableState<String>,
    private val newAvatarUrlInput: MutableState<String>,
    private val customWebUrlInput: MutableState<String>,
    private val showEditProfileDialog: MutableState<Boolean>,
    private val currentAvatarBitmap: MutableState<Bitmap?>,
    private val context: Context,
    private val username: String,
    private val userPhone: MutableState<String>,
    private val newPhoneInput: MutableState<String>,
    private val showSecurityDialog: MutableState<Boolean>,
    private val showPrivacyDialog: MutableState<Boolean>,
    private val showDevicesDialog: MutableState<Boolean>,
    private val showThemeAndColorsDialog: MutableState<Boolean>,
    private val showNotificationsDialog: MutableState<Boolean>,
    private val onNavigateToBackup: () -> Unit,
    private val showStorageDialog: MutableState<Boolean>,
    private val showManageContactsDialog: MutableState<Boolean>,
    private val showAboutDialog: MutableState<Boolean>,
    private val showLogoutDialog: MutableState<Boolean>,
    ) : Function1<LazyListScope, Unit> {
    /**
     * Adds ten items in a fixed order: five group items, four dividers between them and one
     * trailing spacer. Each group is a single item, so all of its rows compose and scroll in as
     * one unit. No keys are passed, so items are tracked by index, and inserting an item shifts
     * the index of every item after it.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // The edit action copies the current name, bio and phone into the input states before
        // opening the dialog, so the dialog always starts from the saved values rather than from an
        // abandoned earlier edit.
        lazyColumn.item(content = {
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
                            newPhoneInput.value = userPhone.value
                            showEditProfileDialog.value = true
                        }
                    )
                }
        )
        // A 0.8 dp rule in SurfaceVariant; the same divider is repeated between every pair of
        // groups, so a style change must be made in all four places.
        lazyColumn.item(content = { Divider(color = SurfaceVariant, thickness = 0.8.dp) })
        // Three rows share one item; each click only sets its own flag to true, and resetting it
        // is left to whoever owns the state, since no row here does so.
        lazyColumn.item(content = {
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
        // The notifications row lives in the appearance group, so moving it to another section
        // means moving its SettingsItem into a different item block.
        lazyColumn.item(content = {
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
        // Backup is the only row in this group that calls a callback instead of raising a flag;
        // each tap calls onNavigateToBackup again, so repeated taps call it repeatedly.
        lazyColumn.item(content = {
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
        // isRed is passed only for the logout row; like the others, it just raises a flag, so
        // tapping it does not log out by itself.
        lazyColumn.item(content = {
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
        // Trailing 32 dp gap so the last row is not flush with the bottom edge when the list is
        // scrolled to its end.
        lazyColumn.item(content = { Spacer(modifier = Modifier.height(32.dp)) })
    }

}
