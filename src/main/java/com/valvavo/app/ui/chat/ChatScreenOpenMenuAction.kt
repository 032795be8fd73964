/*
 * Returns a callback that shows the menu by setting showMenu.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal fun openMenuAction(showMenu: MutableState<Boolean>): () -> Unit = { showMenu.value = true }
