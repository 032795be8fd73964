/*
 * Polls the recorder's peak amplitude ten times a second and appends each reading to a snapshot
 * list, so Compose can redraw a growing waveform. It also advances a shared seconds counter. At 60
 * it stops the recording through stopVoiceStatusRecording with the same state holders. The counter
 * is not reset here, so the limit counts from whatever value the caller left in it.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.valvavo.app.media.AudioRecorderHelper

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun runVoiceAmplitudeLoop(
    scope: CoroutineScope,
    statusVoiceRecorder: AudioRecorderHelper,
    voiceRecordingAmplitudes: SnapshotStateList<Int>,
    voiceRecordingSeconds: MutableState<Int>,
    voiceRecordingJob: MutableState<Job?>,
    isVoiceRecording: MutableState<Boolean>,
    voiceRecordedFile: MutableState<File?>,
    voiceRecordedBase64: MutableState<String?>
) {
    // Samples every 100 ms; every 10th sample counts one second, recording stops at 60 s.
    var localTicks = 0
    // The loop ends when its coroutine is cancelled, or when the time limit breaks out below.
    while (currentCoroutineContext().isActive) {
        delay(100)
        val amp = statusVoiceRecorder.getMaxAmplitude()
        voiceRecordingAmplitudes.add(amp)
        localTicks++
        if (localTicks % 10 == 0) {
            voiceRecordingSeconds.value += 1
            // Using >= instead of == means a counter that is already past 60 still triggers the
            // stop.
            if (voiceRecordingSeconds.value >= 60) {
                stopVoiceStatusRecording(statusVoiceRecorder, scope, voiceRecordingJob, isVoiceRecording, voiceRecordedFile, voiceRecordedBase64)
                // Leaving the loop here ends sampling whatever the stop call does to this
                // coroutine.
                break
            }
        }
    }
}
