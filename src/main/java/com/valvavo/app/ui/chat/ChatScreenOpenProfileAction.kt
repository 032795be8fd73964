/*
 * Returns a callback that opens the contact profile by setting its flag.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal fun openProfileAction(showContactProfile: MutableState<Boolean>): () -> Unit = { showContactProfile.value = true }
