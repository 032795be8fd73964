/*
 * Runs the contacts screen. It builds a list from a "self" entry plus the stored contacts, filters
 * it by the search term, and opens dialogs for adding, deleting, renaming and creating groups. All
 * state lives in the remembered `MutableState`s declared at the top. They are passed by reference
 * into the action classes and list builders, which change them, and each change recomposes the
 * screen. On first composition the stored contacts are shown, then a server refresh starts. Each
 * dialog is visible while its state says so: a true flag, or a non-null contact to delete or edit.
 */
package com.valvavo.app.ui.contacts

import android.Manifest
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.UserDto
import kotlinx.coroutines.launch

/**
 * Contatos: busca local nos contatos salvos e no servidor, abre conversas, adiciona contatos por ID
 * ou @username, cria grupos e sincroniza a agenda do celular.
 */
@Composable
fun SearchContactScreen(
    onBack: () -> Unit,
    onNavigateToChat: (String, String, String) -> Unit,
    onShowQr: () -> Unit,
) {
    val context = LocalContext.current
    // The app singleton is remembered. The API, database and preferences are read from it on every
    // recomposition.
    val app = remember { ValvaVoApp.getInstance() }
    val apiService = app.apiService
    val db = app.database
    val prefs = app.preferencesManager
    val scope = rememberCoroutineScope()

    // `contactToDelete` and `contactToEdit` also act as dialog-visibility flags: non-null shows
    // the dialog, null hides it. `searchQuery` and `remoteSearchResults` feed the search bar and
    // the list.
    val searchQuery = remember { mutableStateOf("") }
    val isSearchActive = remember { mutableStateOf(false) }
    val remoteSearchResults = remember { mutableStateOf<List<UserDto>>(emptyList()) }
    val serverContacts = remember { mutableStateOf<List<ContactUiModel>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val isSyncingPhoneContacts = remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    val showAddContactDialog = remember { mutableStateOf(false) }
    val newContactUsername = remember { mutableStateOf("") }
    val isAddingContact = remember { mutableStateOf(false) }
    val contactToDelete = remember { mutableStateOf<ContactUiModel?>(null) }
    val contactToEdit = remember { mutableStateOf<ContactUiModel?>(null) }
    val editNicknameText = remember { mutableStateOf("") }
    val showCreateGroupDialog = remember { mutableStateOf(false) }
    val newGroupTitle = remember { mutableStateOf("") }
    val selectedGroupMembers = remember { mutableStateOf<Set<String>>(emptySet()) }
    val isCreatingGroup = remember { mutableStateOf(false) }

    // Only the `READ_CONTACTS` entry of the result map is checked. Granted starts the
    // phone-contact sync; anything else, including a missing entry, shows the denial toast.
    val contactPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result[Manifest.permission.READ_CONTACTS] == true) {
            runPhoneContactsSync(context, scope, isSyncingPhoneContacts, apiService, isLoading, db, serverContacts)
        } else {
            Toast.makeText(context, "Permissão de contatos negada", Toast.LENGTH_SHORT).show()
        }
    }

    // Primeiro o que o aparelho guarda, depois o servidor.
    LaunchedEffect(Unit) {
        // The stored contacts appear immediately. `loadContacts` then starts its own coroutine on
        // the screen scope and returns at once, replacing the list when the server round trip
        // ends.
        serverContacts.value = localContacts(db)
        loadContacts(scope, context, apiService, isLoading, db, serverContacts)
    }

    // O próprio usuário entra na lista como "Meu Espaço" (isSelf).
    val selfId = prefs.currentUserId
    // `selfContact` is null when no user id is stored. Its name falls back from display name to
    // username to the id itself.
    val selfContact = selfId?.let {
        ContactUiModel(it, prefs.currentDisplayName ?: prefs.currentUsername ?: it, prefs.currentUsername ?: "", prefs.userAvatarUrl, prefs.userBio, isSelf = true)
    }
    // The user's own entry always comes first. A stored contact with the same id is dropped, so
    // the user never appears twice.
    val contactsList = listOfNotNull(selfContact) + serverContacts.value.filter { it.userId != selfId }
    // The query is trimmed and one leading "@" removed: "  @Ana " becomes "Ana". That matches
    // display names and usernames case-insensitively, but user ids only on an exact match. An
    // empty term shows the whole list.
    val term = searchQuery.value.trim().removePrefix("@")
    val filteredContacts = if (term.isEmpty()) contactsList else contactsList.filter {
        it.displayName.contains(term, ignoreCase = true) || it.username.contains(term, ignoreCase = true) || it.userId == term
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (isSearchActive.value) SearchFieldContent(searchQuery, scope, remoteSearchResults, apiService)
                    else Text("Contatos")
                },
                navigationIcon = {
                    if (isSearchActive.value) SearchIconContent(isSearchActive, searchQuery, remoteSearchResults)
                    else IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar") }
                },
                actions = {
                    if (!isSearchActive.value) {
                        // `TopAppBarActions` returns a function that is applied to the actions row
                        // scope (`this`).
                        TopAppBarActions(isSearchActive, showMenu, context, contactPermissionLauncher, scope, isSyncingPhoneContacts, apiService, isLoading, db, serverContacts)(this)
                    }
                }
            )
        }
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // The filtered list drives the rows. The unfiltered `contactsList` and every shared
            // state are also passed, so the builder can change search, dialog and selection state.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                content = SearchContactListContent(
                    filteredContacts, isSearchActive, searchQuery, newGroupTitle, selectedGroupMembers,
                    showCreateGroupDialog, showAddContactDialog, onShowQr, contactsList, scope, onNavigateToChat,
                    apiService, context, db, isLoading, isSyncingPhoneContacts, contactPermissionLauncher,
                    serverContacts, contactToEdit, editNicknameText, contactToDelete, remoteSearchResults
                )
            )
            // The bar overlays the top of the list whenever any load or sync sets `isLoading`.
            if (isLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }

    if (showAddContactDialog.value) {
        // Confirm stays disabled while a request is running or the input is blank.
        AlertDialog(
            onDismissRequest = closeAddContactDialog(showAddContactDialog),
            title = { Text("Adicionar contato") },
            text = {
                OutlinedTextField(
                    value = newContactUsername.value,
                    onValueChange = usernameChangeHandler(newContactUsername),
                    label = { Text("ID ou @username") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            confirmButton = {
                Button(
                    onClick = addContactLauncher(scope, apiService, context, isAddingContact, newContactUsername, showAddContactDialog, isLoading, db, serverContacts, onNavigateToChat),
                    enabled = !isAddingContact.value && newContactUsername.value.isNotBlank()
                ) { ButtonLabel(isAddingContact) }
            },
            dismissButton = { TextButton(onClick = closeAddContactDialog(showAddContactDialog)) { Text("Cancelar") } }
        )
    }

    // `target` is captured from the state, so confirm acts on that contact even if the state is
    // cleared first.
    contactToDelete.value?.let { target ->
        AlertDialog(
            onDismissRequest = DismissContactDelete(contactToDelete),
            title = { Text("Excluir contato") },
            text = { Text("Excluir ${target.displayName} dos contatos? A conversa e as mensagens deste aparelho também serão apagadas.") },
            confirmButton = {
                TextButton(onClick = ConfirmContactDelete(target, scope, contactToDelete, apiService, context, db, serverContacts)) {
                    Text("Excluir", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = DismissContactDelete(contactToDelete)) { Text("Cancelar") } }
        )
    }

    // On save, the steps run in this order: the name is trimmed, the dialog closes, the nickname
    // goes into preferences, and the in-memory list is rewritten so the row shows the new name at
    // once. Only then does a background job update the database and the server. Whitespace-only
    // input keeps the button disabled.
    contactToEdit.value?.let { target ->
        AlertDialog(
            onDismissRequest = { contactToEdit.value = null },
            title = { Text("Editar apelido") },
            text = {
                OutlinedTextField(
                    value = editNicknameText.value,
                    onValueChange = { editNicknameText.value = it },
                    label = { Text("Apelido") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            confirmButton = {
                TextButton(
                    enabled = editNicknameText.value.isNotBlank(),
                    onClick = {
                        val name = editNicknameText.value.trim()
                        contactToEdit.value = null
                        prefs.setContactCustomName(target.userId, name)
                        serverContacts.value = serverContacts.value.map { if (it.userId == target.userId) it.copy(displayName = name) else it }
                        scope.launch {
                            // Any exception silently ends the remaining steps. For example, a
                            // database failure skips the server update, while preferences and the
                            // visible list already hold the new name.
                            try {
                                // Only an existing contact row is rewritten. When there is none,
                                // nothing is inserted.
                                db.contactDao().getContactByUserId(target.userId)?.let { db.contactDao().insertContact(it.copy(customName = name)) }
                                db.conversationDao().updateOtherDisplayName(target.userId, name)
                                // The server receives the name under the "nickname" key. The
                                // response is not checked.
                                apiService.updateContact(target.userId, mapOf("nickname" to name))
                            } catch (_: Exception) {
                            }
                        }
                    }
                ) { Text("Salvar") }
            },
            dismissButton = { TextButton(onClick = { contactToEdit.value = null }) { Text("Cancelar") } }
        )
    }

    // The member list excludes the user's own entry. Confirm requires a non-blank title, at least
    // one selected member and no creation already running.
    if (showCreateGroupDialog.value) {
        AlertDialog(
            onDismissRequest = CloseCreateGroupDialogAction(showCreateGroupDialog),
            title = { Text("Novo Grupo") },
            text = {
                Column {
                    OutlinedTextField(
                        value = newGroupTitle.value,
                        onValueChange = NewGroupTitleChangeHandler(newGroupTitle),
                        label = { Text("Nome do grupo") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(10.dp))
                    // The count follows `selectedGroupMembers`, which the list rows toggle.
                    Text("Participantes (${selectedGroupMembers.value.size})", style = MaterialTheme.typography.labelLarge)
                    // The height is capped at 300 dp so the member list scrolls inside the dialog
                    // instead of stretching it.
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 300.dp),
                        content = ContactListBuilder(contactsList.filter { !it.isSelf }, selectedGroupMembers)
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = SearchContactCreateGroupAction(scope, newGroupTitle, isCreatingGroup, apiService, context, onNavigateToChat, selectedGroupMembers, db, showCreateGroupDialog),
                    enabled = !isCreatingGroup.value && newGroupTitle.value.isNotBlank() && selectedGroupMembers.value.isNotEmpty()
                ) { SearchContactCreateButtonContent(isCreatingGroup)(this) }
            },
            dismissButton = { TextButton(onClick = CloseCreateGroupDialogAction(showCreateGroupDialog)) { Text("Cancelar") } }
        )
    }
}
