/*
 * Syncs the device address book in two stages. syncPhoneContacts checks READ_CONTACTS and, when it
 * is missing, only launches the permission request, leaving the screen's result callback to call
 * runPhoneContactsSync. runPhoneContactsSync runs one sync at a time, shows the number of contacts
 * found in a toast and reloads the contact list through loadContacts. Both functions share the
 * isSyncing flag, which guards against overlapping runs.
 */
package com.valvavo.app.ui.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.sync.ContactSyncHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sincroniza a agenda do celular; sem a permissão READ_CONTACTS pede-a primeiro (a tela chama
 * [runPhoneContactsSync] quando ela é concedida).
 */
internal fun syncPhoneContacts(
    context: Context,
    contactPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    isSyncingPhoneContactsState: MutableState<Boolean>,
    apiService: ApiService,
    isLoadingState: MutableState<Boolean>,
    db: AppDatabase,
    serverContactsState: MutableState<List<ContactUiModel>>
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
        // Requests write access as well, although only READ_CONTACTS is checked here; after the
        // return, nothing is synced in this call.
        contactPermissionLauncher.launch(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS))
        return
    }
    runPhoneContactsSync(context, scope, isSyncingPhoneContactsState, apiService, isLoadingState, db, serverContactsState)
}

internal fun runPhoneContactsSync(
    context: Context,
    scope: CoroutineScope,
    isSyncingPhoneContactsState: MutableState<Boolean>,
    apiService: ApiService,
    isLoadingState: MutableState<Boolean>,
    db: AppDatabase,
    serverContactsState: MutableState<List<ContactUiModel>>
) {
    // Re-entry guard: a tap while a sync is running does nothing. The flag is set before the
    // coroutine is launched, so a second call made right after the first already sees it set.
    if (isSyncingPhoneContactsState.value) return
    isSyncingPhoneContactsState.value = true
    scope.launch {
        try {
            // Only the count, the first value of the returned pair, is used. A count of 0 selects
            // the message saying no contact uses the app.
            val (count, _) = ContactSyncHelper.syncDeviceContacts(context)
            Toast.makeText(context, if (count > 0) "$count contato(s) encontrados na agenda" else "Nenhum contato da agenda usa o app", Toast.LENGTH_SHORT).show()
            loadContacts(scope, context, apiService, isLoadingState, db, serverContactsState)
        } finally {
            // finally clears the flag even if the sync throws, so the sync can be started again;
            // the exception itself is not caught here.
            isSyncingPhoneContactsState.value = false
        }
    }
}
