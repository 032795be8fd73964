/*
 * Clears the shared group photo updating flag once removal has finished.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class RemoveGroupPhotoFinished(private val isUpdatingGroupPhoto: MutableState<Boolean>) {
    fun perform() {
        isUpdatingGroupPhoto.value = false
    }
}
