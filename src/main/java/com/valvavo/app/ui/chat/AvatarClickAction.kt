/*
 * Decides what a tap on the profile avatar does. In a group where only admins may edit info, a
 * non-admin can only view the photo; otherwise the avatar options dialog opens. In a one-to-one
 * chat the photo is only viewed.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState

internal class AvatarClickAction(
    private val isGroup: Boolean,
    private val adminOnlyEditInfo: Boolean,
    private val isCurrentUserAdmin: Boolean,
    private val avatarUrl: String?,
    private val onViewMedia: (String) -> Unit,
    private val context: Context,
    private val showAvatarOptionsDialog: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        if (isGroup) {
            if (adminOnlyEditInfo && !isCurrentUserAdmin) {
                // A null or blank URL gives nothing to open, so a non-admin gets a toast instead.
                if (!avatarUrl.isNullOrBlank()) {
                    onViewMedia(avatarUrl)
                } else {
                    android.widget.Toast.makeText(context, "Apenas administradores podem alterar a foto do grupo", android.widget.Toast.LENGTH_SHORT).show()
                }
            } else {
                showAvatarOptionsDialog.value = true
            }
        } else {
            if (!avatarUrl.isNullOrBlank()) {
                onViewMedia(avatarUrl)
            }
        }
    }
}
