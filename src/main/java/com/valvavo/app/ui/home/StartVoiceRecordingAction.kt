/*
 * Starts a voice status recording when RECORD_AUDIO is granted, and otherwise only asks for that
 * permission through the launcher. On a successful start it cancels any earlier amplitude job and
 * points the file state at the new recording. It also resets the encoded audio, the seconds
 * counter and the amplitude list. It then launches runVoiceAmplitudeLoop in the given scope and
 * stores that Job in voiceRecordingJob, so a later call can cancel it.
 */
package com.valvavo.app.ui.home

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import com.valvavo.app.media.AudioRecorderHelper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class StartVoiceRecordingAction(
    private val context: Context,
    private val statusVoiceRecorder: AudioRecorderHelper,
    private val voiceRecordingAmplitudes: SnapshotStateList<Int>,
    private val scope: CoroutineScope,
    private val voiceStatusPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val voiceRecordingJob: MutableState<Job?>,
    private val voiceRecordedFile: MutableState<File?>,
    private val voiceRecordedBase64: MutableState<String?>,
    private val isVoiceRecording: MutableState<Boolean>,
    private val voiceRecordingSeconds: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED
        ) {
            // Cancelling the previous loop first keeps two loops from writing to the same
            // amplitude list and seconds counter.
            voiceRecordingJob.value?.cancel()
            // A null file means the recorder could not start, so none of the states are touched.
            val file = statusVoiceRecorder.startRecording()
            if (file != null) {
                voiceRecordedFile.value = file
                // Base64 from an earlier recording is dropped so it cannot be paired with the new
                // file.
                voiceRecordedBase64.value = null
                isVoiceRecording.value = true
                voiceRecordingSeconds.value = 0
                voiceRecordingAmplitudes.clear()
                val job = scope.launch {
                    runVoiceAmplitudeLoop(
                        statusVoiceRecorder = statusVoiceRecorder,
                        voiceRecordingAmplitudes = voiceRecordingAmplitudes,
                        voiceRecordingSeconds = voiceRecordingSeconds,
                        scope = scope,
                        voiceRecordingJob = voiceRecordingJob,
                        isVoiceRecording = isVoiceRecording,
                        voiceRecordedFile = voiceRecordedFile,
                        voiceRecordedBase64 = voiceRecordedBase64
                    )
                }
                // The Job is stored only after launch returns, and the loop itself also receives
                // voiceRecordingJob.
                voiceRecordingJob.value = job
            } else {
                Toast.makeText(context, "Erro ao iniciar gravação", Toast.LENGTH_SHORT).show()
            }
        } else {
            // No recording starts on this path, and this call only requests the permission.
            voiceStatusPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
