/*
 * Builds the chat screen's top-bar action row as a lambda over RowScope, driven by MutableState
 * flags the caller owns. The conversation's isGroup value decides whether the row starts with a
 * group-members button or a voice-call button. After that, a Box anchors a dropdown whose
 * visibility follows showMenu. Each menu item gets its onClick from a helper action factory that
 * receives the flag it targets. The lock and mute items are instead built from prefs, with the
 * conversation id and context, plus scope and app for mute.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.ui.common.TooltipIconButton
import kotlinx.coroutines.CoroutineScope

/**
 * Returns a composable lambda instead of being composable itself, so the caller can pass it as a
 * slot and every state read happens when the row composes. A null currentConv counts as not a
 * group, so the call button appears until the conversation loads.
 */
internal fun chatScreenTopBarContent(
    currentConv: State<ConversationEntity?>,
    showContactProfile: MutableState<Boolean>,
    context: Context,
    onStartCall: (userId: String, displayName: String, username: String, avatarUrl: String?) -> Unit,
    otherUserId: String,
    otherDisplayName: String,
    isContactBlocked: MutableState<Boolean>,
    showMenu: MutableState<Boolean>,
    showWallpaperDialog: MutableState<Boolean>,
    isConvLocked: MutableState<Boolean>,
    prefs: PreferencesManager,
    conversationId: String,
    isConvMuted: MutableState<Boolean>,
    scope: CoroutineScope,
    app: ValvaVoApp,
    showMuteDialog: MutableState<Boolean>,
    showClearDialog: MutableState<Boolean>,
    showCryptoInfoDialog: MutableState<Boolean>
): @Composable RowScope.() -> Unit = {
    val isGroupConv = currentConv.value?.isGroup == true
    if (isGroupConv) {
        // Em grupos, o botão de chamada dá lugar ao acesso aos membros
        IconButton(
            onClick = remember { openProfileAction(showContactProfile) }
        ) {
            Icon(Icons.Default.Groups, "Membros do grupo")
        }
    } else {
        // This onClick is not wrapped in remember, so it is rebuilt on each recomposition and
        // always captures the current otherUserId and otherDisplayName.
        TooltipIconButton(
            tooltip = "Chamada de Voz WebRTC",
            onClick = startCallAction(context, isContactBlocked, currentConv, otherUserId, otherDisplayName, onStartCall)
        ) {
            Icon(Icons.Default.Call, null)
        }
    }
    // Demais ações da conversa ficam num menu dropdown sob o ícone "⋮"
    Box {
        TooltipIconButton(
            tooltip = "Opções da conversa",
            onClick = remember { openMenuAction(showMenu) }
        ) {
            Icon(Icons.Default.MoreVert, null)
        }
        // Reading showMenu.value here makes the menu open and close as that flag changes. The
        // dismiss lambda only captures the state object, so remembering it once is enough.
        DropdownMenu(
            expanded = showMenu.value,
            onDismissRequest = remember { closeMenuAction(showMenu) }
        ) {
            // The label and icon change with isGroupConv, but the same contactProfileMenuAction
            // handles both cases.
            DropdownMenuItem(
                text = { Text(if (isGroupConv) "👥 Membros do grupo" else "👤 Perfil do contato") },
                onClick = remember { showMenu.contactProfileMenuAction(showContactProfile) },
                leadingIcon = { Icon(if (isGroupConv) Icons.Default.Groups else Icons.Default.Person, null) }
            )
            // Only group conversations get this extra info entry, so a group menu has one more
            // item than a direct chat.
            if (isGroupConv) {
                DropdownMenuItem(
                    text = { Text("ℹ️ Info do grupo") },
                    onClick = remember { showMenu.groupInfoMenuAction(showContactProfile) },
                    leadingIcon = { Icon(Icons.Default.Info, null) }
                )
            }
            DropdownMenuItem(
                text = { Text("🖼 Papel de parede") },
                onClick = remember { showMenu.wallpaperMenuAction(showWallpaperDialog) },
                leadingIcon = { Icon(Icons.Default.Wallpaper, null) }
            )
            // Both the label and the icon read isConvLocked.value, so they swap together when the
            // lock state changes. The action is rebuilt on each recomposition with the current
            // conversationId.
            DropdownMenuItem(
                text = { Text(if (isConvLocked.value) "🔓 Desbloquear conversa" else "🔒 Bloquear conversa") },
                onClick = prefs.lockConversationMenuAction(conversationId, context, isConvLocked, showMenu),
                leadingIcon = { Icon(if (isConvLocked.value) Icons.Default.LockOpen else Icons.Default.Lock, null) }
            )
            // The mute item works like the lock item: its text and icon follow isConvMuted.value,
            // and its action is rebuilt on each recomposition from prefs.
            DropdownMenuItem(
                text = { Text(if (isConvMuted.value) "🔕 Desativar silenciar" else "🔔 Silenciar conversa") },
                onClick = prefs.muteMenuAction(conversationId, scope, context, showMenu, isConvMuted, app, showMuteDialog),
                leadingIcon = { Icon(if (isConvMuted.value) Icons.Default.NotificationsOff else Icons.Default.Notifications, null) }
            )
            DropdownMenuItem(
                text = { Text("🗑 Limpar conversa") },
                onClick = remember { showMenu.clearChatMenuAction(showClearDialog) },
                leadingIcon = { Icon(Icons.Default.DeleteSweep, null) }
            )
            // This item reuses the Lock icon from the lock entry; only its text tells the two
            // apart.
            DropdownMenuItem(
                text = { Text("🔒 Info de criptografia") },
                onClick = remember { showMenu.cryptoInfoMenuAction(showCryptoInfoDialog) },
                leadingIcon = { Icon(Icons.Default.Lock, null) }
            )
        }
    }
}
