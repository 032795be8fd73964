/*
 * Builds the rows of a contact search list inside a LazyColumn, as a function object applied to a
 * LazyListScope. When no query is active it first adds an action card and a header row, then the
 * local contacts, and an empty-state row if none remain. When a query of at least two characters
 * is active it also appends remote users who are not already local contacts. Every MutableState
 * holder is shared with the caller, so each call to invoke reads the current values of
 * isSearchActive and searchQuery to decide which rows appear.
 */
package com.valvavo.app.ui.contacts

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.UserDto
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing Function1<LazyListScope, Unit> lets an instance be passed wherever LazyColumn
 * content is expected.
 */
internal class SearchContactListContent(
    private val filteredContacts: List<ContactUiModel>,
    private val isSearchActive: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val newGroupTitle: MutableState<String>,
    private val selectedGroupMembers: MutableState<Set<String>>,
    private val showCreateGroupDialog: MutableState<Boolean>,
    private val showAddContactDialog: MutableState<Boolean>,
    private val onNavigateToQRCode: () -> Unit,
    private val contactsList: List<ContactUiModel>,
    private val scope: CoroutineScope,
    private val onNavigateToChat: (String, String, String) -> Unit,
    private val apiService: ApiService,
    private val context: Context,
    private val db: AppDatabase,
    private val isLoading: MutableState<Boolean>,
    private val isSyncingPhoneContacts: MutableState<Boolean>,
    private val contactPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmWildcard Boolean>>,
    private val serverContacts: MutableState<List<ContactUiModel>>,
    private val contactToEdit: MutableState<ContactUiModel?>,
    private val editNicknameText: MutableState<String>,
    private val contactToDelete: MutableState<ContactUiModel?>,
    private val remoteSearchResults: MutableState<List<UserDto>>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // The card and header show when search is off, or when it is on but the query is empty, so
        // a single typed character already hides them.
        if (!isSearchActive.value || searchQuery.value.isEmpty()) {
            lazyColumn.item { SearchContactScreenCardContent(
                newGroupTitle = newGroupTitle,
                selectedGroupMembers = selectedGroupMembers,
                showCreateGroupDialog = showCreateGroupDialog,
                showAddContactDialog = showAddContactDialog,
                onNavigateToQRCode = onNavigateToQRCode,
                contactsList = contactsList,
                scope = scope,
                onNavigateToChat = onNavigateToChat,
                apiService = apiService,
                context = context,
                db = db,
                isLoading = isLoading,
                isSyncingPhoneContacts = isSyncingPhoneContacts,
                contactPermissionLauncher = contactPermissionLauncher,
                serverContacts = serverContacts,
            )(this) }
            lazyColumn.item { SearchContactScreenContactsHeaderRow(filteredContacts)(this) }
        }

        // Contacts marked isSelf are listed only while a non-empty query is active; in the default
        // view they are dropped.
        val contactsToDisplay = if (isSearchActive.value && searchQuery.value.isNotEmpty()) {
            filteredContacts
        } else {
            filteredContacts.filter { !it.isSelf }
        }

        // In the default view this empty state also appears when the only contact is the self
        // entry.
        if (contactsToDisplay.isEmpty()) {
            lazyColumn.item { SearchEmptyStateItem(searchQuery)(this) }
        } else {
            lazyColumn.items(
                count = contactsToDisplay.size,
                key = ItemKeyLambda(ContactUserIdSelector, contactsToDisplay)
            ) { i ->
                ItemContentLambda(contactsToDisplay, scope, onNavigateToChat, apiService, context, db, isLoading, contactToEdit, editNicknameText, contactToDelete)(this, i)
            }
        }

        // A one-character query shows local matches only, even when remote results are present.
        if (isSearchActive.value && searchQuery.value.length >= 2 && remoteSearchResults.value.isNotEmpty()) {
            // Remote results that are not already among the local contacts
            val newUsers = remoteSearchResults.value
                .filter { dto -> filteredContacts.none { it.userId == dto.id } }

            if (newUsers.isNotEmpty()) {
                lazyColumn.item { SearchResultsHeader() }
                lazyColumn.items(
                    items = newUsers,
                    key = UserIdSelector
                ) { user ->
                    val resolvedName = user.displayName?.takeIf { it.isNotBlank() } ?: user.username
                    // Wrapping the remote user in a ContactUiModel reuses the same row composable
                    // as local contacts, and "@username" takes the place of a last-message
                    // preview.
                    ContactRowItem(
                        contact = ContactUiModel(
                            userId = user.id,
                            displayName = resolvedName,
                            username = user.username,
                            avatarUrl = user.avatarUrl,
                            lastMessagePreview = "@${user.username}",
                        ),
                        onClick = UserSearchStartChatAction(user, resolvedName, scope, onNavigateToChat, apiService, context, db, isLoading)
                    )
                }
            }
        }
    }
}
