/*
 * Publishes a trimmed text status as a no-argument callback that is wired to many shared Compose
 * states. invoke checks the text and the posting flag, then launches a coroutine that builds a
 * string map payload and calls createStatus. On success it hands the creation-flow states to
 * closeStatusFlow and reloads the list through loadStatuses. isPostingStatus stays true for the
 * whole request and is cleared in finally, so it marks an in-flight post. Every failure ends as a
 * short toast.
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

internal class PublishTextStatusAction(
    private val scope: CoroutineScope,
    private val newTextStatusContent: MutableState<String>,
    private val isPostingStatus: MutableState<Boolean>,
    private val apiService: ApiService,
    private val prefs: PreferencesManager,
    private val context: Context,
    private val newStatusBgColor: MutableState<String>,
    private val statusVoicePlayer: AudioPlayerHelper,
    private val statusVoiceRecorder: AudioRecorderHelper,
    private val voiceRecordingAmplitudes: SnapshotStateList<Int>,
    private val voiceRecordingJob: MutableState<Job?>,
    private val voiceRecordedFile: MutableState<File?>,
    private val voiceRecordedBase64: MutableState<String?>,
    private val isVoiceRecording: MutableState<Boolean>,
    private val voiceRecordingSeconds: MutableState<Int>,
    private val showCreateStatusFlow: MutableState<Boolean>,
    private val showCreateTextStatusDialog: MutableState<Boolean>,
    private val statusesList: MutableState<List<StatusDto>>,
    private val activeStatusViewerList: MutableState<List<StatusDto>?>
) : () -> Unit {
    override fun invoke() {
        val content = newTextStatusContent.value.trim()
        // Whitespace-only text trims to empty and is not posted, and nothing starts while the flag
        // already reports a post in progress.
        if (content.isNotBlank() && !isPostingStatus.value) {
            scope.launch {
                // The flag is set inside the coroutine, before the network call.
                isPostingStatus.value = true
                try {
                    val avatar = prefs.userAvatarUrl
                    // The display name falls back from the display name to the username, then to
                    // the fixed "Usuário".
                    val displayName = prefs.currentDisplayName
                        ?: prefs.currentUsername
                        ?: "Usuário"

                    // A null avatar is sent as an empty string, so every payload value is a
                    // non-null String.
                    val payload = mapOf(
                        "contentType" to "text",
                        "content" to content,
                        "backgroundColor" to newStatusBgColor.value,
                        "avatarUrl" to (avatar ?: ""),
                        "displayName" to displayName
                    )

                    val response = apiService.createStatus(payload)

                    // A non-2xx HTTP response goes to the else branch rather than the catch,
                    // because only thrown exceptions reach the catch.
                    if (response.isSuccessful) {
                        // The voice recorder, the player and the recording states are passed along
                        // with the text and dialog flags, so the whole creation flow, including
                        // any voice draft, is handed to this helper after a text post.
                        closeStatusFlow(
                            statusVoicePlayer = statusVoicePlayer,
                            statusVoiceRecorder = statusVoiceRecorder,
                            voiceRecordingAmplitudes = voiceRecordingAmplitudes,
                            voiceRecordingJob = voiceRecordingJob,
                            voiceRecordedFile = voiceRecordedFile,
                            voiceRecordedBase64 = voiceRecordedBase64,
                            isVoiceRecording = isVoiceRecording,
                            voiceRecordingSeconds = voiceRecordingSeconds,
                            showCreateStatusFlow = showCreateStatusFlow,
                            showCreateTextStatusDialog = showCreateTextStatusDialog,
                            newTextStatusContent = newTextStatusContent
                        )
                        Toast.makeText(context, "Flash publicado!", Toast.LENGTH_SHORT).show()
                        // The list is refreshed only after a successful post, using the same scope
                        // and both status list states.
                        loadStatuses(
                            scope = scope,
                            apiService = apiService,
                            statusesList = statusesList,
                            activeStatusViewerList = activeStatusViewerList
                        )
                    } else {
                        // A rejected request keeps the dialog and the typed text as they are.
                        Toast.makeText(context, "Falha ao publicar Flash", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Network and parsing errors both arrive here, and the exception's localized
                    // message is shown to the user.
                    Toast.makeText(context, "Erro: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                } finally {
                    // Clearing the flag in finally re-enables posting after success, rejection or
                    // exception alike.
                    isPostingStatus.value = false
                }
            }
        }
    }
}
