/*
 * Finishes a voice recording and sends it. The recording job and recorder are stopped, the
 * duration and amplitudes are copied, and the shared recording state is reset on the calling
 * thread. Then, on the IO dispatcher, the file becomes a base64 data URL and the amplitudes become
 * a waveform string, and both go to the view model. A missing or empty file is dropped without
 * feedback.
 */
package com.valvavo.app.ui.chat

import android.util.Base64
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valvavo.app.media.AudioRecorderHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ChatRecordingStopAction(
    private val viewModel: ChatViewModel,
    private val otherUserId: String,
    private val audioRecorderHelper: AudioRecorderHelper,
    private val recordingAmplitudes: SnapshotStateList<Int>,
    private val scope: CoroutineScope,
    private val recordingJob: MutableState<Job?>,
    private val recordingSeconds: MutableIntState,
    private val isRecording: MutableState<Boolean>,
    private val conversationId: String
) : () -> Unit {

    override fun invoke() {
        recordingJob.value?.cancel()
        viewModel.sendRecordingAudio(false, otherUserId)
        val file = audioRecorderHelper.stopRecording()
        // Duration and amplitudes are copied before the reset below. The coroutine uses these
        // copies, so clearing the shared state cannot zero or empty its input.
        val durationSeconds = recordingSeconds.intValue
        val listAmps = recordingAmplitudes.toList()
        isRecording.value = false
        recordingSeconds.intValue = 0
        recordingAmplitudes.clear()
        // Audio is sent only if the recorder returned a file that exists and has at least one
        // byte.
        if (file != null && file.exists() && file.length() > 0L) {
            // Encoding and sending run off the main thread
            scope.launch(Dispatchers.IO) {
                try {
                    // The whole file is read into memory and encoded without line breaks, behind
                    // an audio/mp4 data URL prefix.
                    val audioUrl = "data:audio/mp4;base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                    // The copied amplitudes are reduced with a bar count of 28 and then encoded
                    // into the string sent with the message.
                    val waveformRaw = processAmplitudesToBars(listAmps, 28)
                    val waveformStr = encodeWaveform(waveformRaw)
                    // coerceAtLeast(1) turns a recording stopped before the first counted second,
                    // with a duration of 0, into 1.
                    viewModel.sendAudioMessage(conversationId, audioUrl, durationSeconds.coerceAtLeast(1), otherUserId, waveformStr)
                } catch (e: Exception) {
                    // Any failure while reading, encoding or sending is only logged, so the user
                    // sees nothing.
                    Log.e("ChatScreen", "Erro ao processar áudio", e)
                }
            }
        }
    }
}
