/*
 * Copies the captured isBlockedOnServer value into the shared isContactBlocked state each time it
 * is invoked.
 */
package com.valvavo.app.ui.chat

internal class SetContactBlocked(private val isBlockedOnServer: Boolean, private val isContactBlocked: androidx.compose.runtime.MutableState<Boolean>) {

    suspend operator fun invoke() {
        isContactBlocked.value = isBlockedOnServer
    }

}
