/*
 * Holds the contacts screen's toolbar and overflow-menu actions as objects implementing `() ->
 * Unit`. Each one carries the states and services it needs and changes states owned by
 * `SearchContactScreen`. Every menu-item action sets `showMenuState` to false before doing its
 * work, so the menu closes even if the work then opens a permission prompt, another app or a
 * network load.
 */
package com.valvavo.app.ui.contacts

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.sync.ContactSyncHelper
import kotlinx.coroutines.CoroutineScope

/** Abre o campo de busca. */
internal class OpenSearchAction(private val isSearchActiveState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { isSearchActiveState.value = true }
}

/**
 * Only opens the overflow menu; `HideMenuAction` below is its counterpart for dismissing it.
 */
internal class ShowMenuAction(private val showMenuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showMenuState.value = true }
}

internal class HideMenuAction(private val showMenuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showMenuState.value = false }
}

internal class SyncPhoneContactsMenuAction(
    private val showMenuState: MutableState<Boolean>,
    private val context: Context,
    private val contactPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scope: CoroutineScope,
    private val isSyncingPhoneContactsState: MutableState<Boolean>,
    private val apiService: ApiService,
    private val isLoadingState: MutableState<Boolean>,
    private val db: AppDatabase,
    private val serverContactsState: MutableState<List<ContactUiModel>>,
) : () -> Unit {
    /**
     * After closing the menu, builds a new `SyncPhoneContactsAction` with the same arguments and
     * invokes it at once, so each tap gets a fresh object.
     */
    override fun invoke() {
        showMenuState.value = false
        SyncPhoneContactsAction(context, contactPermissionLauncher, scope, isSyncingPhoneContactsState, apiService, isLoadingState, db, serverContactsState)()
    }
}

/** Novo contato na agenda do celular. */
internal class AddContactMenuAction(private val context: Context, private val showMenuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showMenuState.value = false
        ContactSyncHelper.openAddContactInPhoneBook(context)
    }
}

internal class RefreshServerContactsMenuAction(
    private val context: Context,
    private val showMenuState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val apiService: ApiService,
    private val isLoadingState: MutableState<Boolean>,
    private val db: AppDatabase,
    private val serverContactsState: MutableState<List<ContactUiModel>>,
) : () -> Unit {
    override fun invoke() {
        showMenuState.value = false
        // Runs the same `loadContacts` the screen uses on first load: fetch from the server, store
        // the result, reload the list from the database, and toggle `isLoadingState` around it.
        loadContacts(scope, context, apiService, isLoadingState, db, serverContactsState)
    }
}

/** Abre os ajustes do app no sistema, onde fica a permissão de contatos. */
internal class OpenContactSettingsMenuAction(private val context: Context, private val showMenuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showMenuState.value = false
        // Opens the system details page for this app's own package. `FLAG_ACTIVITY_NEW_TASK` lets
        // the start succeed when `context` is not an Activity.
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
