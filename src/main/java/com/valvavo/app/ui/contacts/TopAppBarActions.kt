/*
 * Draws the contacts screen's top bar actions: a search button and an overflow button that anchors
 * a dropdown menu. showMenuState is shared by the overflow button's handler, the menu's expanded
 * flag, its dismiss handler and DropdownMenuContent, so they all use the same flag. The other
 * state holders and services are only passed through to DropdownMenuContent.
 */
package com.valvavo.app.ui.contacts

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService

import kotlinx.coroutines.CoroutineScope

internal class TopAppBarActions(
    private val isSearchActiveState: MutableState<Boolean>,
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
  @Composable
  public operator fun invoke(
    rowScope: RowScope,
  ) {
      // remember keeps one handler instance across recompositions instead of creating a new one
      // each time.
      IconButton(onClick = remember { OpenSearchAction(isSearchActiveState = isSearchActiveState) },
          modifier = Modifier, enabled = true, content =
              { Icon(Icons.Default.Search, contentDescription = "Search") })
      // DropdownMenu positions itself relative to its parent, so this Box anchors the menu next to
      // the overflow button.
      Box(modifier = Modifier) {
        IconButton(onClick = remember { ShowMenuAction(showMenuState = showMenuState) }, modifier = Modifier,
            enabled = true, content = { Icon(Icons.Default.MoreVert, contentDescription = "More options") })
        // Reading showMenuState.value here makes this composable recompose when the flag changes,
        // which opens or closes the menu.
        DropdownMenu(expanded = showMenuState.value, onDismissRequest =
            remember { HideMenuAction(showMenuState = showMenuState) }) {
          // The content object is built and immediately invoked with the menu's ColumnScope as
          // this, so it is recreated whenever the menu content recomposes.
          DropdownMenuContent(showMenuState = showMenuState, context = context, contactPermissionLauncher = contactPermissionLauncher, scope = scope, isSyncingPhoneContactsState = isSyncingPhoneContactsState, apiService = apiService, isLoadingState = isLoadingState, db = db, serverContactsState = serverContactsState)(this)
        }
      }
  }
}
