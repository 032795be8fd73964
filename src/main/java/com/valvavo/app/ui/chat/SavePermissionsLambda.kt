/*
 * Starts saving the group permissions. It marks saving as in progress, reads the three permission
 * flags, and passes them to saveGroupPermissions with the scope, app, conversation id, context and
 * dialog state.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valvavo.app.ValvaVoApp
import kotlinx.coroutines.CoroutineScope

internal class SavePermissionsLambda(
    private val isSavingPerms: MutableState<Boolean>,
    private val permMsg: MutableState<Boolean>,
    private val permEdit: MutableState<Boolean>,
    private val permAdd: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val app: ValvaVoApp,
    private val conversationId: String,
    private val context: Context,
    private val showGroupSettingsDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isSavingPerms.value = true
        // Values are read here, so toggles made during the save do not change what is sent.
        val msg = permMsg.value
        val edit = permEdit.value
        val add = permAdd.value
        saveGroupPermissions(scope, app, conversationId, context,
            showGroupSettingsDialog, msg, edit, add, isSavingPerms)
    }
}
