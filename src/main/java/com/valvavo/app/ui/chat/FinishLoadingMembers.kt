/*
 * Turns off the Compose flag that marks group members as still loading.
 */
package com.valvavo.app.ui.chat

internal fun finishLoadingMembers(isLoadingMembers: androidx.compose.runtime.MutableState<Boolean>) {
    isLoadingMembers.value = false
}
