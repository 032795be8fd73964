/*
 * Returns a callback that sets showContactProfile, the same as openProfileAction.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal fun openProfileMenuAction(showContactProfile: MutableState<Boolean>): () -> Unit = { showContactProfile.value = true }
