/*
 * Dismisses the crypto info dialog by writing false to its shared visibility state.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

class HideCryptoInfoDialogAction(
    private val showCryptoInfoDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showCryptoInfoDialog.value = false
    }

}
