package com.valvavo.app.ui.home

import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valvavo.app.media.AudioPlayerHelper
import com.valvavo.app.media.AudioRecorderHelper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ends a voice Flash recording: stops the sampling loop and the recorder, keeps the file and
 * encodes it (off the main thread) into voiceRecordedBase64.
 */
internal fun stopVoiceStatusRecording(
    statusVoiceRecorder: AudioRecorderHelper,
    scope: CoroutineScope,
    voiceRecordingJob: MutableState<Job?>,
    isVoiceRecording: MutableState<Boolean>,
    voiceRecordedFile: MutableState<File?>,
    voiceRecordedBase64: MutableState<String?>
) {
    voiceRecordingJob.value?.cancel()
    voiceRecordingJob.value = null
    isVoiceRecording.value = false
    val file = statusVoiceRecorder.stopRecording()
    voiceRecordedFile.value = file
    if (file != null) {
        scope.launch {
            val b64 = withContext(Dispatchers.IO) { Base64.encodeToString(file.readBytes(), Base64.NO_WRAP) }
            applyVoiceRecording(b64, voiceRecordedBase64)
        }
    }
}

/**
 * Closes the create-Flash flow: stops any preview or recording and clears the voice and text
 * drafts.
 */
internal fun closeStatusFlow(
    statusVoicePlayer: AudioPlayerHelper,
    statusVoiceRecorder: AudioRecorderHelper,
    voiceRecordingAmplitudes: SnapshotStateList<Int>,
    voiceRecordingJob: MutableState<Job?>,
    voiceRecordedFile: MutableState<File?>,
    voiceRecordedBase64: MutableState<String?>,
    isVoiceRecording: MutableState<Boolean>,
    voiceRecordingSeconds: MutableState<Int>,
    showCreateStatusFlow: MutableState<Boolean>,
    showCreateTextStatusDialog: MutableState<Boolean>,
    newTextStatusContent: MutableState<String>
) {
    statusVoicePlayer.stop()
    voiceRecordingJob.value?.cancel()
    voiceRecordingJob.value = null
    if (isVoiceRecording.value) statusVoiceRecorder.cancelRecording()
    isVoiceRecording.value = false
    voiceRecordingAmplitudes.clear()
    voiceRecordingSeconds.value = 0
    voiceRecordedFile.value = null
    voiceRecordedBase64.value = null
    newTextStatusContent.value = ""
    showCreateTextStatusDialog.value = false
    showCreateStatusFlow.value = false
}
