/*
 * Confirm action for a pending contact deletion, usable as a plain callback. Invoking it clears
 * the shared pending contact and launches deleteContactCoroutine on the supplied scope, passing
 * the target, API service, context, database and server contact list.
 */
package com.valvavo.app.ui.contacts

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConfirmContactDelete(
    private val target: ContactUiModel,
    private val scope: CoroutineScope,
    private val contactToDelete: MutableState<ContactUiModel?>,
    private val apiService: ApiService,
    private val context: Context,
    private val db: AppDatabase,
    private val serverContacts: MutableState<List<ContactUiModel>>
) : () -> Unit {
    override fun invoke() {
        // The pending contact is cleared before the coroutine is launched, so this reset never
        // waits on the deletion's outcome.
        contactToDelete.value = null
        scope.launch { deleteContactCoroutine(apiService, target, context, db, serverContacts) }
    }
}
