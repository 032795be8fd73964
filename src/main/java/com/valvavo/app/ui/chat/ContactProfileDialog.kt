/*
 * Full-screen profile dialog for a direct contact or a group. It derives the header, the media
 * lists and the admin flag from the conversation, the member list and the messages. It hands
 * these, plus many state holders, to ContactProfileContent. It then renders each secondary dialog
 * after the main Dialog, each gated by its own flag: avatar, nickname, add members, permissions,
 * member actions, removal, security, clear, leave and block. Loading is split by kind: a group
 * loads its members, and a contact loads its profile and blocked status. Most writes are delegated
 * to action helpers that receive the states they must update.
 */
package com.valvavo.app.ui.chat

import android.content.ContextWrapper
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewModelScope
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.data.remote.model.GroupMemberDto
import com.valvavo.app.data.remote.model.UserDto
import com.valvavo.app.media.AudioPlayerHelper
import com.valvavo.app.ui.common.PhotoAdjustDialog
import com.valvavo.app.ui.contacts.ContactUiModel
import com.valvavo.app.util.BiometricHelper
import com.valvavo.app.util.MediaFileManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Perfil do contato ou do grupo, aberto pelo cabeçalho da conversa (tela cheia). Guarda o estado
 * dos fragmentos do perfil e mostra os diálogos que eles abrem. groupMembers, isConvLocked,
 * isConvMuted e isContactBlocked são os mesmos objetos da ChatScreen, que vê cada mudança. scope é
 * o da ChatScreen, para que um pedido siga quando o perfil se fecha.
 */
@Composable
internal fun ContactProfileDialog(
    showContactProfile: MutableState<Boolean>,
    conversationId: String,
    otherUserId: String,
    otherDisplayName: String,
    currentConv: State<ConversationEntity?>,
    groupMembers: MutableState<List<GroupMemberDto>>,
    messages: State<List<MessageEntity>>,
    audioPlayerHelper: AudioPlayerHelper,
    viewModel: ChatViewModel,
    isConvLocked: MutableState<Boolean>,
    isConvMuted: MutableState<Boolean>,
    isContactBlocked: MutableState<Boolean>,
    viewingImageBase64: MutableState<String?>,
    viewingVideoMessage: MutableState<MessageEntity?>,
    onNavigateBack: () -> Unit,
    onStartCall: (String, String, String, String?) -> Unit,
    scope: CoroutineScope
) {
    val context = LocalContext.current
    // Without keys, this is fetched once each time the dialog enters composition.
    val app = remember { ValvaVoApp.getInstance() }
    val prefs = app.preferencesManager
    val conv = currentConv.value
    // A null conversation counts as a direct contact, not a group.
    val isGroup = conv?.isGroup == true

    // Only loadContactProfile fills this, and only for direct contacts. For groups it stays null,
    // and the fallbacks below use the conversation's own fields.
    val userProfile = remember { mutableStateOf<UserDto?>(null) }
    // Read from preferences once when the dialog opens. Later edits arrive through
    // EditNicknameSaveAction, which receives this state.
    val localCustomName = remember { mutableStateOf(prefs.getContactCustomName(otherUserId)) }
    // Keyed on the stored title and avatar. A new value from the database replaces the local copy,
    // while a local edit stays until the stored value changes.
    val currentGroupTitle = remember(conv?.groupTitle) { mutableStateOf(conv?.groupTitle ?: otherDisplayName) }
    val currentGroupAvatar = remember(conv?.groupAvatarUrl) { mutableStateOf(conv?.groupAvatarUrl) }
    val showAvatarOptionsDialog = remember { mutableStateOf(false) }
    val isUpdatingGroupPhoto = remember { mutableStateOf(false) }
    val bitmapToAdjust = remember { mutableStateOf<Bitmap?>(null) }
    val editNicknameInput = remember { mutableStateOf("") }
    val showEditNicknameDialog = remember { mutableStateOf(false) }
    val contactsToSelect = remember { mutableStateOf<List<ContactUiModel>>(emptyList()) }
    val selectedMemberIdsToAdd = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showAddMembersDialog = remember { mutableStateOf(false) }
    val isAddingMembers = remember { mutableStateOf(false) }
    val addFilterQuery = remember { mutableStateOf("") }
    val selectedMediaTab = remember { mutableIntStateOf(0) }
    val isLoadingMembers = remember { mutableStateOf(false) }
    val showGroupSettingsDialog = remember { mutableStateOf(false) }
    // These hold local values of the three admin-only switches. The effect further down reloads
    // them from the conversation each time the settings dialog opens, so toggles left unsaved are
    // dropped.
    val permMsg = remember { mutableStateOf(false) }
    val permEdit = remember { mutableStateOf(false) }
    val permAdd = remember { mutableStateOf(false) }
    val isSavingPerms = remember { mutableStateOf(false) }
    val selectedMemberForAction = remember { mutableStateOf<GroupMemberDto?>(null) }
    val memberToRemove = remember { mutableStateOf<GroupMemberDto?>(null) }
    val showSecurityDialog = remember { mutableStateOf(false) }
    val showClearConfirmDialog = remember { mutableStateOf(false) }
    val showLeaveGroupConfirm = remember { mutableStateOf(false) }
    val showBlockConfirmDialog = remember { mutableStateOf(false) }

    val onDismiss: () -> Unit = { showContactProfile.value = false }
    // Recomputed on every composition from the loaded member list. While that list is empty, this
    // is false, and the admin options in the member dialog are not offered.
    val isCurrentUserAdmin = groupMembers.value.any { it.id == prefs.currentUserId && it.isAdmin }
    val profile = userProfile.value
    val otherUsername = profile?.username ?: conv?.otherUsername ?: ""
    // For contacts, the fetched profile's avatar wins over the one stored with the conversation.
    // orEmpty turns a missing URL into "", which the avatar dialog treats as no photo through
    // isNotBlank.
    val avatarUrl = (if (isGroup) currentGroupAvatar.value else profile?.avatarUrl ?: conv?.otherAvatarUrl).orEmpty()
    // For contacts, the local nickname comes first, then the fetched display name, then the name
    // passed in by the chat screen.
    val displayTitle = if (isGroup) currentGroupTitle.value else localCustomName.value ?: profile?.displayName ?: otherDisplayName
    val displayHandle = if (isGroup) "${groupMembers.value.size} participantes" else "@$otherUsername"
    // Deleted and view-once messages never reach the media, audio or document tabs. Each list is
    // reversed relative to the order of messages.
    val visible = messages.value.filter { !it.isDeleted && !it.isViewOnce }
    val mediaMessages = visible.filter { it.messageType == "image" || it.messageType == "video" }.reversed()
    val audioMessages = visible.filter { it.messageType == "audio" }.reversed()
    val docMessages = visible.filter { it.messageType == "file" }.reversed()
    // Fotos abrem no visualizador da conversa; vídeos, no player.
    val onViewMedia: (String) -> Unit = { content ->
        val video = mediaMessages.firstOrNull { it.content == content && it.messageType == "video" }
        if (video != null) viewingVideoMessage.value = video else viewingImageBase64.value = content
    }
    // Uses the same biometric flow as the lock item of the overflow menu, but takes the target
    // state from the switch instead of flipping isConvLocked.
    val onToggleLock: (Boolean) -> Unit = { locked ->
        val apply = {
            prefs.setConversationLocked(conversationId, locked)
            isConvLocked.value = locked
            Toast.makeText(context, if (locked) "Conversa bloqueada" else "Conversa desbloqueada", Toast.LENGTH_SHORT).show()
        }
        // The prompt needs a FragmentActivity, found through any wrappers; without one only locking goes ahead
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.firstNotNullOfOrNull { it as? FragmentActivity }
        if (activity != null) {
            BiometricHelper.authenticate(activity, if (locked) "Bloquear conversa" else "Desbloquear conversa", "Confirme sua digital", apply) { msg ->
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        } else if (locked) apply() else Toast.makeText(context, "Acesso negado", Toast.LENGTH_SHORT).show()
    }
    // The image is loaded on Dispatchers.IO with the size argument 1080. The result is stored in
    // bitmapToAdjust, which opens the crop dialog below. A null result shows an error toast
    // instead.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            bitmapToAdjust.value = withContext(Dispatchers.IO) { MediaFileManager.loadGalleryImageCorrected(context, uri, 1080) }
            if (bitmapToAdjust.value == null) Toast.makeText(context, "Não foi possível abrir a imagem", Toast.LENGTH_SHORT).show()
        }
    }

    // Keyed on isGroup as well. While the conversation is still null, isGroup is false, so a later
    // switch to true reruns the effect and loads the members.
    LaunchedEffect(otherUserId, isGroup) {
        if (isGroup) loadMembers(true, context, scope, app, conversationId, isLoadingMembers, groupMembers)
        else withContext(Dispatchers.IO) { loadContactProfile(app, otherUserId, userProfile, isContactBlocked) }
    }
    // O botão Silenciar só troca isMuted; aqui a escolha vai para as preferências e o Room.
    LaunchedEffect(isConvMuted.value) {
        // The value is checked against the stored flag first, so nothing is rewritten when they
        // already agree. This includes the first run when the dialog opens. A mute from here
        // always stores -1 as the until value, and the database row follows on Dispatchers.IO.
        val muted = isConvMuted.value
        if (muted != prefs.isConversationMuted(conversationId)) {
            if (muted) prefs.setConversationMutedUntil(conversationId, -1L) else prefs.unmuteConversation(conversationId)
            withContext(Dispatchers.IO) { app.database.conversationDao().updateMuteStatus(conversationId, muted) }
        }
    }
    // The snapshot is taken only when the dialog opens (key becomes true). Closing it changes
    // nothing here.
    LaunchedEffect(showGroupSettingsDialog.value) {
        if (showGroupSettingsDialog.value) {
            permMsg.value = conv?.adminOnlyMessage == true
            permEdit.value = conv?.adminOnlyEditInfo == true
            permAdd.value = conv?.adminOnlyAddMembers == true
        }
    }

    // ContactProfileTopBar and ContactProfileContent return composable lambdas that are invoked on
    // the spot; the content lambda receives the Scaffold's inner padding.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            topBar = { ContactProfileTopBar(isGroup, onDismiss)() },
            containerColor = MaterialTheme.colorScheme.surfaceContainer
        ) { innerPadding ->
            ContactProfileContent(
                isGroup, avatarUrl, displayTitle, conv?.adminOnlyEditInfo == true, isCurrentUserAdmin, onViewMedia, context,
                showAvatarOptionsDialog, isUpdatingGroupPhoto, editNicknameInput, showEditNicknameDialog, displayHandle,
                conv?.adminOnlyAddMembers == true, onDismiss,
                startCallAction(context, isContactBlocked, currentConv, otherUserId, displayTitle, onStartCall),
                scope, app, groupMembers, contactsToSelect, selectedMemberIdsToAdd, showAddMembersDialog, isConvMuted,
                profile?.bio ?: conv?.otherStatusMessage ?: "", mediaMessages, audioPlayerHelper, audioMessages, docMessages,
                mediaMessages.size + audioMessages.size + docMessages.size, selectedMediaTab, isLoadingMembers,
                showGroupSettingsDialog, conversationId, selectedMemberForAction, memberToRemove, showSecurityDialog,
                isConvLocked.value, onToggleLock, showClearConfirmDialog, showLeaveGroupConfirm, showBlockConfirmDialog,
                isContactBlocked
            )(innerPadding)
        }
    }

    // "Ver foto" and "Remover foto" are offered only for a non-blank avatar URL. Each option
    // closes this dialog before acting.
    if (showAvatarOptionsDialog.value) {
        val close = { showAvatarOptionsDialog.value = false }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Foto do grupo") },
            text = {
                Column {
                    // onViewMedia opens the URL in the photo viewer unless a video message has
                    // exactly this content.
                    if (avatarUrl.isNotBlank()) ProfileDialogOption("Ver foto") { close(); onViewMedia(avatarUrl) }
                    ProfileDialogOption("Escolher da galeria") { close(); galleryLauncher.launch("image/*") }
                    if (avatarUrl.isNotBlank()) ProfileDialogOption("Remover foto") {
                        close(); removeGroupPhoto(scope, app, conversationId, context, currentGroupAvatar, isUpdatingGroupPhoto)
                    }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("Cancelar") } }
        )
    }
    // The crop dialog shows while a loaded bitmap is pending. Finishing clears it and sets the
    // uploading flag, then saves on Dispatchers.IO. saveGroupAvatar receives both that flag and
    // the avatar state.
    bitmapToAdjust.value?.let { bitmap ->
        PhotoAdjustDialog(
            sourceBitmap = bitmap,
            onDismiss = { bitmapToAdjust.value = null },
            onCropFinished = { cropped ->
                bitmapToAdjust.value = null
                isUpdatingGroupPhoto.value = true
                scope.launch(Dispatchers.IO) { saveGroupAvatar(context, conversationId, cropped, app, currentGroupAvatar, isUpdatingGroupPhoto) }
            }
        )
    }
    // One dialog edits either the group name or the contact nickname. The save action receives
    // both targets plus isGroup. editNicknameInput is the same state handed to
    // ContactProfileContent.
    if (showEditNicknameDialog.value) {
        AlertDialog(
            onDismissRequest = EditNicknameDismissAction(showEditNicknameDialog),
            title = { Text(if (isGroup) "Nome do grupo" else "Apelido do contato") },
            text = { OutlinedTextField(value = editNicknameInput.value, onValueChange = { editNicknameInput.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(
                    onClick = EditNicknameSaveAction(
                        isGroup, scope, app, otherUserId, editNicknameInput, showEditNicknameDialog, currentGroupTitle,
                        conversationId, context, localCustomName, otherUsername, avatarUrl, userProfile
                    )
                ) { Text("Salvar") }
            },
            dismissButton = { TextButton(onClick = EditNicknameDismissAction(showEditNicknameDialog)) { Text("Cancelar") } }
        )
    }
    if (showAddMembersDialog.value) {
        // The query is trimmed and matched case-insensitively against display name and username;
        // an empty query keeps every contact. For example, " ana " matches display name Mariana or
        // username ana_b.
        val query = addFilterQuery.value.trim()
        val filtered = contactsToSelect.value.filter {
            query.isEmpty() || it.displayName.contains(query, ignoreCase = true) || it.username.contains(query, ignoreCase = true)
        }
        // Adding is disabled while a request runs or while no contact is selected.
        AlertDialog(
            onDismissRequest = DismissAddMembersDialog(showAddMembersDialog),
            title = { Text("Adicionar participantes") },
            text = {
                Column {
                    OutlinedTextField(
                        value = addFilterQuery.value, onValueChange = AddFilterQueryUpdater(addFilterQuery),
                        placeholder = { Text("Buscar contato") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    // This checks the unfiltered list. A query that matches nobody shows an empty
                    // list without this message.
                    if (contactsToSelect.value.isEmpty()) Text("Nenhum contato fora do grupo", modifier = Modifier.padding(top = 12.dp))
                    LazyColumn(Modifier.heightIn(max = 360.dp)) { contactsListContent(filtered, selectedMemberIdsToAdd) }
                }
            },
            confirmButton = {
                Button(
                    onClick = AddMembersClick(scope, selectedMemberIdsToAdd, isAddingMembers, app, conversationId, context, showAddMembersDialog, isGroup, isLoadingMembers, groupMembers),
                    enabled = !isAddingMembers.value && selectedMemberIdsToAdd.value.isNotEmpty(),
                    content = { AddMembersButtonContent(isAddingMembers, selectedMemberIdsToAdd)(this) }
                )
            },
            dismissButton = { TextButton(onClick = DismissAddMembersDialog(showAddMembersDialog)) { Text("Cancelar") } }
        )
    }
    // Each row changes only its local flag, from a tap on the row or on the switch.
    // SavePermissionsLambda sends all three, and Save stays disabled while isSavingPerms is set.
    if (showGroupSettingsDialog.value) {
        AlertDialog(
            onDismissRequest = DismissGroupSettingsLambda(showGroupSettingsDialog),
            title = { Text("Configurações do grupo") },
            text = {
                Column {
                    Text("Somente administradores podem:", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    PermissionRow("Enviar mensagens", permMsg, TogglePermMsgLambda(permMsg), PermMsgChangedLambda(permMsg))
                    PermissionRow("Editar nome e foto do grupo", permEdit, TogglePermEditLambda(permEdit), PermEditChangedLambda(permEdit))
                    PermissionRow("Adicionar participantes", permAdd, TogglePermAddLambda(permAdd), PermAddChangedLambda(permAdd))
                }
            },
            confirmButton = {
                Button(
                    onClick = SavePermissionsLambda(isSavingPerms, permMsg, permEdit, permAdd, scope, app, conversationId, context, showGroupSettingsDialog),
                    enabled = !isSavingPerms.value,
                    content = { SaveButtonContentLambda(isSavingPerms)(this) }
                )
            },
            dismissButton = { TextButton(onClick = DismissGroupSettingsLambda(showGroupSettingsDialog)) { Text("Cancelar") } }
        )
    }
    // The title prefers the local nickname stored for this member's id. Starting a chat runs in
    // the ViewModel's scope, while the admin actions use scope.
    selectedMemberForAction.value?.let { member ->
        AlertDialog(
            onDismissRequest = ClearSelectedMemberAction(selectedMemberForAction),
            title = { Text(prefs.getContactCustomName(member.id) ?: member.displayName) },
            text = {
                Column {
                    // "Conversar" cria a conversa direta e volta à lista de conversas, onde ela aparece no topo.
                    ProfileDialogOption("Conversar com ${member.displayName}", StartConversationAction({ onDismiss(); onNavigateBack() }, viewModel.viewModelScope, selectedMemberForAction, app, member))
                    // The admin check comes from the loaded member list, so non-admins see only
                    // the conversation option.
                    if (isCurrentUserAdmin) {
                        ProfileDialogOption(
                            if (member.isAdmin) "Remover como administrador" else "Tornar administrador",
                            ToggleAdminAction(member, selectedMemberForAction, scope, app, conversationId, context, isGroup, isLoadingMembers, groupMembers)
                        )
                        // Removal takes two steps: this moves the member into memberToRemove,
                        // which opens the confirmation dialog below.
                        ProfileDialogOption("Remover do grupo", RemoveMemberAction(member, selectedMemberForAction, memberToRemove))
                    }
                }
            },
            confirmButton = { TextButton(onClick = ClearSelectedMemberAction(selectedMemberForAction)) { Text("Fechar") } }
        )
    }
    // The confirmation receives the member plus the loading flag and member list, along with
    // isGroup.
    memberToRemove.value?.let { member ->
        AlertDialog(
            onDismissRequest = ClearMemberToRemoveLambda(memberToRemove),
            title = { Text("Remover participante") },
            text = { Text("Remover ${member.displayName} do grupo?") },
            confirmButton = {
                TextButton(onClick = RemoveGroupMemberAction(member, scope, memberToRemove, app, conversationId, context, isGroup, isLoadingMembers, groupMembers)) { Text("Remover") }
            },
            dismissButton = { TextButton(onClick = ClearMemberToRemoveLambda(memberToRemove)) { Text("Cancelar") } }
        )
    }
    if (showSecurityDialog.value) {
        // A group never shows a key. For a contact, the fetched profile's key wins over the one
        // stored with the conversation.
        val publicKey = if (isGroup) null else profile?.publicKey ?: conv?.otherPublicKey
        AlertDialog(
            onDismissRequest = ContactProfileSecurityDismiss(showSecurityDialog),
            title = { Text("Criptografia") },
            text = {
                Column {
                    // Only the configured server URL is checked: after trimming, a URL starting
                    // with https in any letter case counts as TLS, and anything else does not.
                    Text(
                        if (prefs.serverUrl.trim().startsWith("https", ignoreCase = true)) "Conexão com o servidor protegida por TLS (HTTPS/WSS)."
                        else "Conexão com o servidor sem TLS."
                    )
                    // The fingerprint text comes from publicKeyFingerprint applied to the key
                    // string. A null or blank key shows the no-key sentence instead.
                    if (!isGroup) Text(
                        if (publicKey.isNullOrBlank()) "$displayTitle não publicou uma chave pública."
                        else "Impressão digital da chave pública de $displayTitle:\n" + publicKeyFingerprint(publicKey),
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            },
            confirmButton = { TextButton(onClick = ContactProfileSecurityDismiss(showSecurityDialog)) { Text("OK") } }
        )
    }
    // takeUnless passes null as the other user id for a group, so only a direct chat hands the
    // contact's id to clearConversation.
    if (showClearConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = DismissClearConfirmAction(showClearConfirmDialog),
            title = { Text("Limpar conversa") },
            text = { Text("Apagar todas as mensagens desta conversa?") },
            confirmButton = {
                TextButton(onClick = ClearChatAction({ viewModel.clearConversation(conversationId, otherUserId.takeUnless { isGroup }) }, context, showClearConfirmDialog)) { Text("Limpar") }
            },
            dismissButton = { TextButton(onClick = DismissClearConfirmAction(showClearConfirmDialog)) { Text("Cancelar") } }
        )
    }
    if (showLeaveGroupConfirm.value) {
        AlertDialog(
            onDismissRequest = DismissLeaveGroupConfirmLambda(showLeaveGroupConfirm),
            title = { Text("Sair do grupo") },
            text = { Text("Sair de \"$displayTitle\"? Você deixará de receber as mensagens do grupo.") },
            confirmButton = {
                TextButton(onClick = LeaveGroupConfirmLambda({
                    // Leaving runs on Dispatchers.IO. The callback that closes the profile and
                    // returns to the previous screen is left to leaveGroup to invoke.
                    scope.launch(Dispatchers.IO) { leaveGroup(conversationId, prefs, app, context) { onDismiss(); onNavigateBack() } }
                }, showLeaveGroupConfirm)) { Text("Sair") }
            },
            dismissButton = { TextButton(onClick = DismissLeaveGroupConfirmLambda(showLeaveGroupConfirm)) { Text("Cancelar") } }
        )
    }
    // Title, text and button label all follow the current blocked state, so one dialog both blocks
    // and unblocks. BlockConfirmAction also gets onDismiss and the shared isContactBlocked.
    if (showBlockConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = DismissBlockConfirmAction(showBlockConfirmDialog),
            title = { Text(if (isContactBlocked.value) "Desbloquear contato" else "Bloquear contato") },
            text = {
                Text(
                    if (isContactBlocked.value) "Desbloquear $displayTitle para voltar a trocar mensagens e chamadas?"
                    else "Bloquear $displayTitle? Você não receberá mensagens nem chamadas dele."
                )
            },
            confirmButton = {
                TextButton(onClick = BlockConfirmAction(scope, onDismiss, showBlockConfirmDialog, isContactBlocked, app, otherUserId, context)) {
                    BlockToggleLabel(isContactBlocked)(this)
                }
            },
            dismissButton = { TextButton(onClick = DismissBlockConfirmAction(showBlockConfirmDialog)) { Text("Cancelar") } }
        )
    }
}

/**
 * A full-width text option for alert dialogs. The 12 dp vertical padding lies inside the click
 * area.
 */
@Composable
private fun ProfileDialogOption(label: String, onClick: () -> Unit) {
    Text(label, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp))
}

/**
 * A tap on the row calls onToggle, and the switch calls onChange. Both are supplied by the caller,
 * and the switch always shows state.value.
 */
@Composable
private fun PermissionRow(label: String, state: MutableState<Boolean>, onToggle: () -> Unit, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        Switch(checked = state.value, onCheckedChange = onChange)
    }
}
