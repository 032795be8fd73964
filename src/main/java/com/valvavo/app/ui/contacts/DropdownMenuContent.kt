/*
 * Builds the four entries of the contacts screen's overflow menu, each a DropdownMenuItem with a
 * text label, a leading icon and a click handler object. The class holds the screen's shared state
 * holders and services, and invoke passes each handler only the subset it needs. Because
 * MutableState holders are passed by reference, every handler reads and writes the same flags and
 * contact list as the rest of the screen. It is meant to be invoked inside a DropdownMenu content
 * block.
 */
package com.valvavo.app.ui.contacts

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService

import kotlinx.coroutines.CoroutineScope

internal class DropdownMenuContent(
    private val showMenuState: MutableState<Boolean>,
    private val context: Context,
    private val contactPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scope: CoroutineScope,
    private val isSyncingPhoneContactsState: MutableState<Boolean>,
    private val apiService: ApiService,
    private val isLoadingState: MutableState<Boolean>,
    private val db: AppDatabase,
    private val serverContactsState: MutableState<List<ContactUiModel>>,
) {
  /**
   * Handlers here are not wrapped in remember, so new instances are created on each recomposition
   * of the menu.
   */
  @Composable
  public operator fun invoke(
    columnScope: ColumnScope,
  ) {
      // The sync entry is the only one given the permission launcher and the syncing flag, along
      // with the services and the server contact list.
      DropdownMenuItem(text = { Text("Sync phone contacts") },
          onClick = SyncPhoneContactsMenuAction(showMenuState = showMenuState, context =
              context, contactPermissionLauncher = contactPermissionLauncher, scope = scope,
              isSyncingPhoneContactsState = isSyncingPhoneContactsState, apiService =
              apiService, isLoadingState = isLoadingState, db = db, serverContactsState =
              serverContactsState), leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) })
      // Needs only the Context and the menu flag.
      DropdownMenuItem(text = { Text("Add contact") },
          onClick = AddContactMenuAction(context = context, showMenuState = showMenuState),
          leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) })
      // Receives every value except the permission launcher and the syncing flag, sharing
      // isLoadingState and serverContactsState with the sync entry.
      DropdownMenuItem(text = { Text("Refresh contacts") },
          onClick = RefreshServerContactsMenuAction(context = context, showMenuState = showMenuState, scope = scope, apiService = apiService, isLoadingState = isLoadingState, db = db, serverContactsState = serverContactsState),
          leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = null) })
      // Like the add entry, only the Context and the menu flag are passed.
      DropdownMenuItem(text = { Text("Contact settings") },
          onClick = OpenContactSettingsMenuAction(context = context, showMenuState = showMenuState),
          leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) })
  }
}
