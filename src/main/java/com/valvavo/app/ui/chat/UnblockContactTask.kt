package com.valvavo.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.PreferencesManager
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Unblocks on the server, then locally, then updates the UI, in that order.
 */
class UnblockContactTask(
    private val app: ValvaVoApp,
    private val otherUserId: String,
    private val prefs: PreferencesManager,
    private val context: Context,
    private val isContactBlocked: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // If this throws or the server refuses, the preference and UI stay blocked, so local
            // state never runs ahead of the server.
            if (!app.apiClient.apiService.unblockUser(otherUserId).isSuccessful) throw IOException()
            prefs.setUserBlocked(otherUserId, false)
            // Switches to the main dispatcher because this block runs on the IO dispatcher.
            withContext(Dispatchers.Main, UnblockSuccessToast(context, isContactBlocked))
        } catch (e: Exception) {
            withContext(Dispatchers.Main, UnblockErrorToast(context))
        }
    }

}
