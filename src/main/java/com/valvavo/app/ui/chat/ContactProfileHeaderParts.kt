/*
 * Builds the small Compose pieces of the contact or group profile header, and the click handlers
 * behind its buttons. The composables only read their arguments and state to draw; the handler
 * classes implement () -> Unit, so they can be passed straight as an onClick. Most handlers work
 * by writing into MutableState objects that the profile screen owns, such as the nickname input,
 * dialog flags, the mute flag and the add-members lists. OpenAddMembersClick is the only one that
 * does I/O. It loads contacts off the main thread, drops people already in the group, and hands
 * the list back on the main thread.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.GroupMemberDto
import com.valvavo.app.ui.contacts.ContactUiModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Botão redondo com rótulo do cabeçalho do perfil (Adicionar, Áudio, Mensagem, Silenciar). */
@Composable
internal fun QuickActionPill(icon: ImageVector, label: String, active: Boolean, onClick: () -> Unit) {
    // The modifier order matters. clip comes before clickable, so the ripple is cut to the 12dp
    // rounded corners. padding comes after clickable, so the 8dp of padding is inside the touch
    // area and makes the target larger.
    Column(
        modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // An active pill is a filled primary circle with an onPrimary icon. An inactive one is
        // primary at 12% alpha with a primary-coloured icon, so the icon stays readable in both
        // states.
        Surface(
            shape = CircleShape,
            color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
            modifier = Modifier.size(52.dp)
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    icon,
                    contentDescription = label,
                    tint = if (active) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(24.dp)
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface)
    }
}

/** Conteúdo do selo da foto do grupo: câmera, ou progresso enquanto a foto é enviada/removida. */
@Composable
internal fun ContactProfileBadgeContent(isUpdatingGroupPhoto: MutableState<Boolean>) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Reading .value here subscribes this composable to the flag, so it recomposes and swaps
        // spinner and camera icon as soon as the owner flips it.
        if (isUpdatingGroupPhoto.value) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Default.CameraAlt, contentDescription = "Alterar foto", tint = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.size(18.dp))
        }
    }
}

/** Lápis ao lado do nome. */
@Composable
internal fun EditNicknameIcon() {
    Icon(Icons.Default.Edit, contentDescription = "Editar nome", tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
}

/** Texto do chip abaixo do nome: "@usuário" do contato, ou "Grupo · n participantes". */
@Composable
internal fun ContactProfileHandleContent(isGroup: Boolean, displayHandle: String) {
    // The "Grupo · " prefix is added here, so a caller passes only the member-count text for
    // groups and the full handle for contacts.
    Text(
        text = if (isGroup) "Grupo · $displayHandle" else displayHandle,
        color = MaterialTheme.colorScheme.primary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
    )
}

/** Abre o diálogo de nome já preenchido com o nome atual. */
internal class EditNicknameClick(
    private val displayTitle: String,
    private val editNicknameInput: MutableState<String>,
    private val showEditNicknameDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * The input is filled before the dialog flag is raised, so the dialog's first frame already
     * shows the current name and not a stale or empty value.
     */
    override fun invoke() {
        editNicknameInput.value = displayTitle
        showEditNicknameDialog.value = true
    }
}

/** Fecha o perfil e inicia a chamada de áudio. */
internal class CallOrMessageClick(private val onDismiss: () -> Unit, private val onStartCall: () -> Unit) : () -> Unit {
    /**
     * The profile is dismissed before the call is started, so the call begins with the profile
     * already closed.
     */
    override fun invoke() {
        onDismiss()
        onStartCall()
    }
}

/** Liga/desliga o silêncio da conversa; o perfil grava a escolha nas preferências. */
internal class MuteToggleClick(private val context: Context, private val isMuted: MutableState<Boolean>) : () -> Unit {
    /**
     * The toast reads isMuted after the flip, so it announces the new state. Only the in-memory
     * flag changes here.
     */
    override fun invoke() {
        isMuted.value = !isMuted.value
        Toast.makeText(context, if (isMuted.value) "Notificações silenciadas" else "Notificações ativadas", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Abre o diálogo de adicionar participantes com os contatos que ainda não estão no grupo (lista do
 * servidor; sem rede, os contatos salvos no aparelho).
 */
internal class OpenAddMembersClick(
    private val scope: CoroutineScope,
    private val app: ValvaVoApp,
    private val groupMembers: MutableState<List<GroupMemberDto>>,
    private val contactsToSelect: MutableState<List<ContactUiModel>>,
    private val selectedMemberIdsToAdd: MutableState<Set<String>>,
    private val showAddMembersDialog: MutableState<Boolean>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val prefs = app.preferencesManager
        // The member set is captured on the calling thread before the coroutine starts. It also
        // holds the current user's id when it is known, so the user is never offered as a
        // candidate. A null currentUserId adds nothing.
        val memberIds = groupMembers.value.map { it.id }.toSet() + listOfNotNull(prefs.currentUserId)
        scope.launch(Dispatchers.IO) {
            try {
                // runCatching turns a thrown network error into null, and takeIf turns a
                // non-successful response into null. Either case falls through to the local
                // contact table on the next line.
                val remote = runCatching { app.apiClient.apiService.getContacts().takeIf { it.isSuccessful }?.body() }.getOrNull()
                // A remote contact shows the name saved in preferences when one exists, otherwise
                // the server display name. A local row uses its customName column the same way.
                val all = remote?.map { ContactUiModel(it.contactUserId, prefs.getContactCustomName(it.contactUserId) ?: it.displayName, it.username, it.avatarUrl, it.bio) }
                    ?: app.database.contactDao().getAllContacts().map { ContactUiModel(it.contactUserId, it.customName ?: it.displayName, it.username, it.avatarUrl, it.bio) }
                // For example, contacts [Bia, ana, Caio(member), ana] become [ana, Bia]. Members
                // are removed, distinctBy keeps the first row for each userId, and sorting on the
                // lowercased name makes "ana" come before "Bia".
                val available = all.filter { it.userId !in memberIds }.distinctBy { it.userId }.sortedBy { it.displayName.lowercase() }
                // Compose state and the dialog are changed only on the main thread, so the result
                // is switched back before it is applied.
                withContext(Dispatchers.Main) { openAddMembersDialogState(available, contactsToSelect, selectedMemberIdsToAdd, showAddMembersDialog) }
            } catch (e: Exception) {
                // This catches failures that runCatching does not cover, such as a database read
                // or mapping error, and reports them on the main thread.
                withContext(Dispatchers.Main) { showContactsLoadError(context) }
            }
        }
    }
}
