/*
 * Builds the click handler that publishes a recorded voice clip as an audio status. The handler
 * sends the clip's Base64 text and profile fields to createStatus on a launched coroutine. On
 * success it tears down the recording UI through closeStatusFlow and reloads the status lists.
 * isPostingStatus acts as a busy flag: it gates new sends and drives the spinner in
 * voiceStatusSendContent.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.StatusDto
import com.valvavo.app.media.AudioPlayerHelper
import com.valvavo.app.media.AudioRecorderHelper

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun voiceStatusSendAction(
    scope: CoroutineScope,
    voiceRecordedBase64: MutableState<String?>,
    isPostingStatus: MutableState<Boolean>,
    apiService: ApiService,
    prefs: PreferencesManager,
    context: Context,
    newStatusBgColor: MutableState<String>,
    statusVoicePlayer: AudioPlayerHelper,
    statusVoiceRecorder: AudioRecorderHelper,
    voiceRecordingAmplitudes: SnapshotStateList<Int>,
    voiceRecordingJob: MutableState<Job?>,
    voiceRecordedFile: MutableState<File?>,
    isVoiceRecording: MutableState<Boolean>,
    voiceRecordingSeconds: MutableState<Int>,
    showCreateStatusFlow: MutableState<Boolean>,
    showCreateTextStatusDialog: MutableState<Boolean>,
    newTextStatusContent: MutableState<String>,
    statusesList: MutableState<List<StatusDto>>,
    activeStatusViewerList: MutableState<List<StatusDto>?>
): () -> Unit = {
        val base64 = voiceRecordedBase64.value
        if (base64 != null && !isPostingStatus.value) {
            // Tapping with no clip, or while a post is in flight, does nothing because of the
            // guard above.
            scope.launch {
                isPostingStatus.value = true
                try {
                    // A missing avatar is sent as an empty string. The name falls back from
                    // display name to username, then to a fixed label.
                    val payload = mapOf(
                        "contentType" to "audio",
                        "content" to base64,
                        "caption" to "🎤 Mensagem de Voz",
                        "backgroundColor" to newStatusBgColor.value,
                        "avatarUrl" to (prefs.userAvatarUrl ?: ""),
                        "displayName" to (prefs.currentDisplayName ?: prefs.currentUsername ?: "Usuário")
                    )
                    val resp = apiService.createStatus(payload)
                    if (resp.isSuccessful) {
                        // The recording state is cleared only after the server accepts the post.
                        // On failure the clip is kept so the user can tap again.
                        closeStatusFlow(statusVoicePlayer, statusVoiceRecorder, voiceRecordingAmplitudes, voiceRecordingJob, voiceRecordedFile, voiceRecordedBase64, isVoiceRecording, voiceRecordingSeconds, showCreateStatusFlow, showCreateTextStatusDialog, newTextStatusContent)
                        Toast.makeText(context, "Flash de voz publicado!", Toast.LENGTH_SHORT).show()
                        // This refetches statuses so the list and any open viewer list show the
                        // new post.
                        loadStatuses(scope, apiService, statusesList, activeStatusViewerList)
                    } else {
                        Toast.makeText(context, "Falha ao publicar Flash de voz", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Network or parsing errors become a toast with the exception message instead
                    // of crashing the coroutine.
                    Toast.makeText(context, "Erro: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                } finally {
                    // Clearing the flag in finally re-enables sending after success, a rejected
                    // response, or an exception alike.
                    isPostingStatus.value = false
                }
            }
        }
    }
