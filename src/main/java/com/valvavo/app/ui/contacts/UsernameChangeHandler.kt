/*
 * Returns a text field callback that stores each edit in newContactUsername.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.runtime.MutableState

internal fun usernameChangeHandler(newContactUsername: MutableState<String>): (String) -> Unit = { v ->
    newContactUsername.value = v
}
