/*
 * Prepares and opens the edit-profile dialog. When invoked, it copies each saved profile value
 * into its matching input state, so the dialog starts from the current data, and then sets the
 * visibility flag. This class only copies saved values into the inputs and never copies them back.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState

internal class OpenEditProfileDialog(
    private val displayName: MutableState<String>,
    private val newDisplayNameInput: MutableState<String>,
    private val userBio: MutableState<String>,
    private val newBioInput: MutableState<String>,
    private val userPhone: MutableState<String>,
    private val newPhoneInput: MutableState<String>,
    private val userAvatarUrl: MutableState<String>,
    private val newAvatarUrlInput: MutableState<String>,
    private val customWebUrlInput: MutableState<String>,
    private val showEditProfileDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        newDisplayNameInput.value = displayName.value
        newBioInput.value = userBio.value
        newPhoneInput.value = userPhone.value
        // For an avatar value that does not start with "http", newAvatarUrlInput still receives
        // it, while customWebUrlInput is set to empty.
        newAvatarUrlInput.value = userAvatarUrl.value
        // Only web avatars prefill the custom URL field
        customWebUrlInput.value =
            if (userAvatarUrl.value.startsWith("http")) userAvatarUrl.value else ""
        showEditProfileDialog.value = true
    }
}
