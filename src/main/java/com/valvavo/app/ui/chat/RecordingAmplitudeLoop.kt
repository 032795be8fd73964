/*
 * Every 100 ms, adds the recorder's peak amplitude to a snapshot list and counts elapsed seconds,
 * looping until the calling coroutine is cancelled.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valvavo.app.media.AudioRecorderHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class RecordingAmplitudeLoop(
    private val audioRecorderHelper: AudioRecorderHelper,
    private val recordingAmplitudes: SnapshotStateList<Int>,
    private val recordingSeconds: MutableIntState
) {
    /**
     * As a CoroutineScope extension, isActive checks the caller's job, and delay throws on
     * cancellation.
     */
    suspend fun CoroutineScope.run() {
        var tickCount = 0
        while (isActive) {
            delay(100L)
            val amp = audioRecorderHelper.getMaxAmplitude()
            recordingAmplitudes.add(amp)
            
            tickCount++
            // Every 10 ticks of 100 ms make one second
            if (tickCount % 10 == 0) {
                // Seconds only approximate wall time because each tick takes longer than its
                // delay.
                recordingSeconds.intValue = recordingSeconds.intValue + 1
            }
        }
    }
}
