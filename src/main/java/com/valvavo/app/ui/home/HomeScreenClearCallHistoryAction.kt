/*
 * Clears call history through the view model, closes the confirmation dialog and shows a short
 * toast; as a function type, an instance works as any no-argument callback.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valvavo.app.ui.call.CallViewModel

class HomeScreenClearCallHistoryAction(
    private val callViewModel: CallViewModel,
    private val context: Context,
    private val showClearCallHistoryDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        callViewModel.clearCallHistory()
        showClearCallHistoryDialog.value = false
        Toast.makeText(context, "Histórico de chamadas limpo", Toast.LENGTH_SHORT).show()
    }
}
