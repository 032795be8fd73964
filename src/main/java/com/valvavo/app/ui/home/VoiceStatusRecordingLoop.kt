/*
 * Drives a voice status recording while its coroutine stays active: each tick stores the
 * recorder's peak amplitude in a Compose list and advances a seconds counter held in shared state.
 * Once the counter reaches the limit, it calls stopVoiceStatusRecording with the recorder and
 * state holders and exits. Cancellation ends the loop without that call.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valvavo.app.media.AudioRecorderHelper
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Samples the amplitude every 100 ms; every 10 samples adds a second, stopping at 60 seconds.
private suspend fun runVoiceStatusRecordingLoop(
    statusVoiceRecorder: AudioRecorderHelper,
    voiceRecordingAmplitudes: SnapshotStateList<Int>,
    voiceRecordingSeconds: MutableState<Int>,
    scope: CoroutineScope,
    voiceRecordingJob: MutableState<Job?>,
    isVoiceRecording: MutableState<Boolean>,
    voiceRecordedFile: MutableState<File?>,
    voiceRecordedBase64: MutableState<String?>
) {
    // Counts 100 ms ticks, not seconds, so ten ticks make one second.
    var elapsed = 0
    while (coroutineContext.isActive) {
        delay(100)
        val amp = statusVoiceRecorder.getMaxAmplitude()
        voiceRecordingAmplitudes.add(amp)
        elapsed++
        if (elapsed % 10 == 0) {
            // Builds on whatever value the state already holds, since it is never reset here;
            // starting from 0, tick 600 brings it to 60.
            voiceRecordingSeconds.value = voiceRecordingSeconds.value + 1
            if (voiceRecordingSeconds.value >= 60) {
                stopVoiceStatusRecording(statusVoiceRecorder, scope, voiceRecordingJob, isVoiceRecording, voiceRecordedFile, voiceRecordedBase64)
                // Leaves the loop so no amplitude is sampled after stopping.
                break
            }
        }
    }
}
