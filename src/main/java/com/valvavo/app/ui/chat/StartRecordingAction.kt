/*
 * Starts a voice recording when invoked. On success it passes true and the other user's id to
 * sendRecordingAudio, resets the shared timer and amplitude state, and launches one job to update
 * them. On failure it only shows a toast.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valvavo.app.media.AudioRecorderHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class StartRecordingAction(
    private val audioRecorderHelper: AudioRecorderHelper,
    private val viewModel: ChatViewModel,
    private val otherUserId: String,
    private val recordingAmplitudes: SnapshotStateList<Int>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val isRecording: MutableState<Boolean>,
    private val recordingSeconds: MutableIntState,
    private val recordingJob: MutableState<Job?>
) : () -> Unit {
    override fun invoke() {
        // A null result means recording did not start, and no state is changed in that case.
        val started = audioRecorderHelper.startRecording()
        if (started != null) {
            viewModel.sendRecordingAudio(true, otherUserId)
            isRecording.value = true
            // The timer and amplitude list are reset before the loop starts, so each new recording
            // begins at zero with an empty waveform.
            recordingSeconds.intValue = 0
            recordingAmplitudes.clear()
            // Any earlier job is cancelled first, so only one loop writes to the shared timer and
            // amplitude list.
            recordingJob.value?.cancel()
            // Ticks the recording timer and samples amplitudes until the job is cancelled
            recordingJob.value = scope.launch {
                with(RecordingAmplitudeLoop(audioRecorderHelper, recordingAmplitudes, recordingSeconds)) { run() }
            }
        } else {
            Toast.makeText(context, "Permissão de microfone necessária ou erro ao gravar", Toast.LENGTH_SHORT).show()
        }
    }
}
