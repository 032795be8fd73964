/*
 * Returns a callback that hides the menu by clearing showMenu.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal fun closeMenuAction(showMenu: MutableState<Boolean>): () -> Unit = { showMenu.value = false }
