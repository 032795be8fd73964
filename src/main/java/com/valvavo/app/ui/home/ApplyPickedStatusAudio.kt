/*
 * Copies a picked audio's data URI and detected title into the music-status form state, resets the
 * remaining fields to defaults, then opens the create dialog.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState

suspend fun applyPickedStatusAudio(dataUri: String, detectedTitle: String, newMusicStatusAudioBase64: MutableState<String>, newMusicStatusTitle: MutableState<String>, newMusicStatusArtist: MutableState<String>, newMusicStatusAlbumArt: MutableState<String>, newMusicStatusCaption: MutableState<String>, newMusicStatusBgColor: MutableState<String>, showCreateMusicStatusDialog: MutableState<Boolean>) {
    newMusicStatusAudioBase64.value = dataUri
    newMusicStatusTitle.value = detectedTitle
    // Artist, art and caption are cleared so values from an earlier status don't carry over.
    newMusicStatusArtist.value = ""
    newMusicStatusAlbumArt.value = ""
    newMusicStatusCaption.value = ""
    newMusicStatusBgColor.value = "#075E54"
    showCreateMusicStatusDialog.value = true
}
