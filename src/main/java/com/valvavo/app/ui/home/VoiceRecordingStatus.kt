/*
 * Prefixes raw Base64 voice data with an audio/mp4 data-URI header, then stores it.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState

internal fun applyVoiceRecording(b64: String, voiceRecordedBase64: MutableState<String?>) {
    voiceRecordedBase64.value = "data:audio/mp4;base64,$b64"
}
