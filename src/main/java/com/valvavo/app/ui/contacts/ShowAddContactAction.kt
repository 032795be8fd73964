/*
 * Click handler that sets the add-contact dialog flag to true; it never clears it.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.runtime.MutableState

internal class ShowAddContactAction(
    private val showAddContactDialogState: MutableState<Boolean>,
) : Function0<Unit> {
  public override operator fun invoke() {
    showAddContactDialogState.value = true
  }
}
