/*
 * Zero-argument click handler that forwards its eight constructor values unchanged to the
 * top-level syncPhoneContacts function. Storing them as fields lets one object serve as an onClick
 * lambda.
 */
package com.valvavo.app.ui.contacts

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService

import kotlinx.coroutines.CoroutineScope

internal class SyncPhoneContactsAction(
    private val context: Context,
    private val contactPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scope: CoroutineScope,
    private val isSyncingPhoneContactsState: MutableState<Boolean>,
    private val apiService: ApiService,
    private val isLoadingState: MutableState<Boolean>,
    private val db: AppDatabase,
    private val serverContactsState: MutableState<List<ContactUiModel>>,
) : Function0<Unit> {
  public override operator fun invoke() {
    // The MutableState holders are passed by reference, so writes made by syncPhoneContacts reach
    // every composable that reads them.
    syncPhoneContacts(context = context, contactPermissionLauncher = contactPermissionLauncher,
        scope = scope, isSyncingPhoneContactsState = isSyncingPhoneContactsState, apiService =
        apiService, isLoadingState = isLoadingState, db = db, serverContactsState =
        serverContactsState)
  }
}
