/*
 * Opens the avatar options dialog by setting its shared visibility flag to true.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ShowAvatarOptionsAction(
    private val showAvatarOptionsDialog: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        showAvatarOptionsDialog.value = true
    }
}
