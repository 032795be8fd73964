/*
 * Sets the adding-members flag back to false.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal suspend fun resetAddingMembers(isAddingMembers: MutableState<Boolean>) {
    isAddingMembers.value = false
}
