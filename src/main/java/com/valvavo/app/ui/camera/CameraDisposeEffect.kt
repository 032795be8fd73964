package com.valvavo.app.ui.camera

import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.ExecutorService

/**
 * Runs on dispose: stops any in-progress recording and shuts the camera executor down.
 */
class CameraDisposeEffect(
    private val cameraExecutor: ExecutorService,
    private val activeRecording: MutableState<Recording?>,
) : DisposableEffectResult {

    override fun dispose() {
        try {
            // Null when nothing is recording, so only the executor is shut down.
            activeRecording.value?.stop()
            cameraExecutor.shutdown()
        } catch (e: Exception) {}
    }
}
