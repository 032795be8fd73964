/*
 * The simple handlers extend the menu's own visibility state: value is the menu flag, set to false
 * before the target dialog or screen flag is raised. The two PreferencesManager extensions change
 * stored conversation settings. Locking toggles behind a biometric prompt, and muting either
 * unmutes at once or hands off to a duration dialog. Every handler is returned as a lambda, so
 * building it has no effect until it is clicked.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.util.BiometricHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Itens do menu "⋮" da conversa: cada um fecha o menu e faz o seu trabalho.

internal fun MutableState<Boolean>.contactProfileMenuAction(showContactProfile: MutableState<Boolean>): () -> Unit = {
    value = false
    showContactProfile.value = true
}

/**
 * Raises the same flag as the contact profile action, so group info opens the same profile screen.
 */
internal fun MutableState<Boolean>.groupInfoMenuAction(showContactProfile: MutableState<Boolean>): () -> Unit = {
    value = false
    showContactProfile.value = true
}

internal fun MutableState<Boolean>.wallpaperMenuAction(showWallpaperDialog: MutableState<Boolean>): () -> Unit = {
    value = false
    showWallpaperDialog.value = true
}

internal fun MutableState<Boolean>.clearChatMenuAction(showClearDialog: MutableState<Boolean>): () -> Unit = {
    value = false
    showClearDialog.value = true
}

internal fun MutableState<Boolean>.cryptoInfoMenuAction(showCryptoInfoDialog: MutableState<Boolean>): () -> Unit = {
    value = false
    showCryptoInfoDialog.value = true
}

/** Bloquear/desbloquear a conversa pede a digital antes de mudar a preferência. */
internal fun PreferencesManager.lockConversationMenuAction(
    conversationId: String,
    context: Context,
    isConvLocked: MutableState<Boolean>,
    showMenu: MutableState<Boolean>
): () -> Unit = {
    showMenu.value = false
    val newLocked = !isConvLocked.value
    val apply = {
        setConversationLocked(conversationId, newLocked)
        isConvLocked.value = newLocked
        Toast.makeText(context, if (newLocked) "Conversa bloqueada" else "Conversa desbloqueada", Toast.LENGTH_SHORT).show()
    }
    // The prompt needs a FragmentActivity, found through any wrappers; without one only locking goes ahead
    val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.firstNotNullOfOrNull { it as? FragmentActivity }
    if (activity != null) {
        // The preference changes only inside apply, which is handed to
        // BiometricHelper.authenticate with a second callback that shows any message as a toast.
        // The menu is already closed at this point.
        BiometricHelper.authenticate(
            activity,
            if (newLocked) "Bloquear conversa" else "Desbloquear conversa",
            "Confirme sua digital",
            apply,
            { msg -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
        )
    } else if (newLocked) {
        apply()
    } else {
        Toast.makeText(context, "Acesso negado", Toast.LENGTH_SHORT).show()
    }
}

/** Conversa silenciada: volta a notificar. Senão abre o diálogo de duração (MuteNotificationDialog). */
internal fun PreferencesManager.muteMenuAction(
    conversationId: String,
    scope: CoroutineScope,
    context: Context,
    showMenu: MutableState<Boolean>,
    isConvMuted: MutableState<Boolean>,
    app: ValvaVoApp,
    showMuteDialog: MutableState<Boolean>
): () -> Unit = {
    showMenu.value = false
    if (isConvMuted.value) {
        // Unmuting updates three places: the stored preference, the screen's isConvMuted state,
        // and the conversation row in the database. The database write runs on Dispatchers.IO in
        // the caller's scope.
        unmuteConversation(conversationId)
        isConvMuted.value = false
        scope.launch(Dispatchers.IO) { app.database.conversationDao().updateMuteStatus(conversationId, false) }
        Toast.makeText(context, "Notificações ativadas", Toast.LENGTH_SHORT).show()
    } else {
        // Muting only opens the dialog; this action stores nothing and leaves isConvMuted as it
        // was.
        showMuteDialog.value = true
    }
}
