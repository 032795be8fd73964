package com.valvavo.app.ui.settings

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.remote.model.UserDto
import java.io.File

/**
 * Copia o perfil vindo do servidor para o estado da tela e para as preferências. Quando a foto do
 * servidor difere da guardada, as cópias locais do avatar são apagadas para a nova ser carregada.
 */
internal fun applyUserDto(
    profile: UserDto,
    prefs: PreferencesManager,
    context: Context,
    userId: String,
    displayName: MutableState<String>,
    userBio: MutableState<String>,
    userPhone: MutableState<String>,
    newPhoneInput: MutableState<String>,
    userAvatarUrl: MutableState<String>,
    currentAvatarBitmap: MutableState<Bitmap?>
) {
    val name = profile.displayName?.takeIf { it.isNotBlank() } ?: profile.username
    displayName.value = name
    prefs.currentDisplayName = name
    userBio.value = profile.bio ?: ""
    prefs.userBio = profile.bio ?: ""
    userPhone.value = profile.phoneNumber ?: ""
    newPhoneInput.value = profile.phoneNumber ?: ""
    prefs.currentUserPhone = profile.phoneNumber
    val avatar = profile.avatarUrl?.takeIf { it.isNotBlank() }
    if (avatar != prefs.userAvatarUrl) {
        currentAvatarBitmap.value = null
        File(context.filesDir, "avatar_current.jpg").delete()
        File(context.filesDir, "avatar_${userId}.jpg").delete()
    }
    userAvatarUrl.value = avatar ?: ""
    prefs.userAvatarUrl = avatar
}
