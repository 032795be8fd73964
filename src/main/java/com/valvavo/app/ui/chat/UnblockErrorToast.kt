/*
 * Shows the unblock failure toast; UnblockContactTask runs it on the main dispatcher after the
 * request throws or is refused.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

class UnblockErrorToast(
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(context, "Erro ao desbloquear contato", Toast.LENGTH_SHORT).show()
    }

}
