/*
 * Cleans up when the chat screen leaves composition: dispose clears this conversation's
 * notification suppression, cancels the typing-debounce and recording jobs, stops audio playback
 * and discards any recording in progress. It then sends a stopped-typing signal to otherUserId and
 * unselects the conversation in the view model.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valvavo.app.media.AudioPlayerHelper
import com.valvavo.app.media.AudioRecorderHelper
import com.valvavo.app.notification.ValvaVoNotificationManager
import kotlinx.coroutines.Job

// ── Limpa estados ao sair da conversa ─────────────────────────────────────────
internal class ChatScreenDisposeEffect(
    private val conversationId: String,
    private val audioPlayerHelper: AudioPlayerHelper,
    private val audioRecorderHelper: AudioRecorderHelper,
    private val viewModel: ChatViewModel,
    private val otherUserId: String,
    private val recordingAmplitudes: SnapshotStateList<Int>,
    private val typingDebounceJob: MutableState<Job?>,
    private val recordingJob: MutableState<Job?>,
    private val isRecording: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // Limpa activeConversationId para que notificações desta conversa voltem a tocar
        if (ValvaVoNotificationManager.activeConversationId == conversationId)
            // Cleared only when it still holds this conversation, so a value set for another
            // conversation is left untouched.
            ValvaVoNotificationManager.activeConversationId = null
        // Ao sair: para typing, áudio e gravação
        typingDebounceJob.value?.cancel()
        recordingJob.value?.cancel()
        audioPlayerHelper.stop()
        if (isRecording.value) {
            audioRecorderHelper.cancelRecording()
            // Sends a recording-stopped signal to otherUserId so the discarded recording is not
            // still announced.
            viewModel.sendRecordingAudio(false, otherUserId)
            recordingAmplitudes.clear()
        }
        viewModel.sendTyping(false, otherUserId)
        viewModel.unselectConversation()
    }
}
