/*
 * Confirms the unblock dialog by closing it at once, then launching UnblockContactTask on the IO
 * dispatcher to call the server, update preferences and show a toast.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UnblockConfirmAction(
    private val scope: CoroutineScope,
    private val showUnblockDialog: MutableState<Boolean>,
    private val app: ValvaVoApp,
    private val otherUserId: String,
    private val prefs: PreferencesManager,
    private val context: Context,
    private val isContactBlocked: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // The dialog closes before the request finishes, whatever its result.
        showUnblockDialog.value = false
        scope.launch(Dispatchers.IO, block = UnblockContactTask(app, otherUserId, prefs, context, isContactBlocked))
    }

}
