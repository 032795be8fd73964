/*
 * Completes a successful unblock on the main dispatcher: clears the blocked flag so Compose
 * readers of it recompose, then shows a confirmation toast.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class UnblockSuccessToast(
    private val context: Context,
    private val isContactBlocked: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        isContactBlocked.value = false
        Toast.makeText(context, "Contato desbloqueado", Toast.LENGTH_SHORT).show()
    }

}
