/*
 * Aborts an ongoing voice recording as a callable action. It cancels the recording job, discards
 * the recorder output, reports a stopped recording for the other user, resets the shared recording
 * state and shows a toast.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valvavo.app.media.AudioRecorderHelper
import kotlinx.coroutines.Job

internal class ChatRecordingCancelAction(
    private val audioRecorderHelper: AudioRecorderHelper,
    private val viewModel: ChatViewModel,
    private val otherUserId: String,
    private val recordingAmplitudes: SnapshotStateList<Int>,
    private val context: Context,
    private val recordingJob: MutableState<Job?>,
    private val isRecording: MutableState<Boolean>,
    private val recordingSeconds: MutableIntState
) : () -> Unit {

    override fun invoke() {
        // The safe call skips a null job. Cancelling first means the job cannot run while the
        // state is reset below.
        recordingJob.value?.cancel()
        audioRecorderHelper.cancelRecording()
        // This passes false, as the stop action also does. No audio message is sent on this path.
        viewModel.sendRecordingAudio(false, otherUserId)
        isRecording.value = false
        // The seconds counter and amplitude list are cleared so the next recording starts from
        // zero.
        recordingSeconds.intValue = 0
        recordingAmplitudes.clear()
        Toast.makeText(context, "Gravação cancelada", Toast.LENGTH_SHORT).show()
    }
}
