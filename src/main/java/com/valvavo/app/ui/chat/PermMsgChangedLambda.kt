/*
 * Change callback that stores each given enabled flag into the shared permMsg state.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class PermMsgChangedLambda(
    private val permMsg: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        permMsg.value = enabled
    }
}
