/*
 * Runs the shutter button: in either video mode one tap starts a recording into the app cache and
 * the next tap stops it, while any other mode takes a JPEG still. The class is itself a
 * no-argument function, so it can be passed straight as a click handler, and everything it reads
 * or writes goes through state objects shared with the camera screen. Video state follows the
 * recorder's events on the main thread, and a finished file goes to onMediaCaptured before
 * onDismiss. Photo bytes are saved on cameraExecutor, then rotated and mirrored on an IO
 * coroutine, and the result is handed back on the main thread.
 */
package com.valvavo.app.ui.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CaptureAction(
    private val context: Context,
    private val cameraExecutor: ExecutorService,
    private val selectedMode: MutableState<String>,
    private val isRecording: MutableState<Boolean>,
    private val activeRecording: MutableState<Recording?>,
    private val videoCapture: MutableState<VideoCapture<Recorder>?>,
    private val onMediaCaptured: (File, String, String, Boolean) -> Unit,
    private val onDismiss: () -> Unit,
    private val imageCapture: MutableState<ImageCapture?>,
    private val isCapturing: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val lensFacing: MutableIntState,
    private val capturedBitmap: MutableState<android.graphics.Bitmap?>,
    private val capturedFile: MutableState<File?>
) : () -> Unit {
    override fun invoke() {
        // Mode is matched by exact string, so both video labels must equal the strings written to
        // selectedMode; any other value falls through to photo capture.
        if (selectedMode.value == "Vídeo" || selectedMode.value == "Recado de vídeo") {
            // A tap while recording stops it; isRecording is not cleared here but by the Finalize
            // event below.
            if (isRecording.value) {
                activeRecording.value?.stop()
                // Clearing the reference at once means a second tap before Finalize finds null and
                // does not call stop again.
                activeRecording.value = null
            } else {
                // With no bound VideoCapture the tap does nothing.
                val videoCaptureLocal = videoCapture.value ?: return
                // The millisecond timestamp keeps names apart across taps, giving names like
                // cam_vid_<millis>.mp4.
                val file = File(context.cacheDir, "cam_vid_${System.currentTimeMillis()}.mp4")
                val outputOptions = FileOutputOptions.Builder(file).build()
                
                var recordingBuilder = videoCaptureLocal.output.prepareRecording(context, outputOptions)
                
                // Ativa o microfone pra não ficar mudo, desde que tenha a permissão na mão
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    recordingBuilder = recordingBuilder.withAudioEnabled()
                }
                
                // Os eventos da gravação chegam na Main thread
                val mainExecutor = ContextCompat.getMainExecutor(context)
                // Start sets isRecording only once the recorder really begins; other event types,
                // such as status updates, match no branch and are ignored.
                val newRecording = recordingBuilder.start(mainExecutor) { recordEvent ->
                    when (recordEvent) {
                        is VideoRecordEvent.Start -> {
                            isRecording.value = true
                        }
                        is VideoRecordEvent.Finalize -> {
                            isRecording.value = false
                            if (!recordEvent.hasError()) {
                                // The mode is read when the file is finalized, not when recording
                                // began, so the type follows whatever selectedMode holds at that
                                // moment.
                                val type = if (selectedMode.value == "Recado de vídeo") "video_note" else "video"
                                onMediaCaptured(file, type, "", false)
                                onDismiss()
                            } else {
                                Toast.makeText(context, "Erro ao gravar vídeo", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                // Kept so the next tap can stop this recording.
                activeRecording.value = newRecording
            }
        } else {
            // Without a bound ImageCapture the tap is ignored and isCapturing stays untouched.
            val imageCaptureLocal = imageCapture.value ?: return
            
            // Every exit below either sets this back to false or passes it on to showCapturedPhoto
            // or handleCaptureError.
            isCapturing.value = true
            val file = File(context.cacheDir, "cam_${System.currentTimeMillis()}.jpg")
            val outputOptions = ImageCapture.OutputFileOptions.Builder(file).build()
            
            // The callbacks run on cameraExecutor, so the decoding and rewriting work is moved
            // onto a coroutine.
            imageCaptureLocal.takePicture(
                outputOptions,
                cameraExecutor,
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                        coroutineScope.launch(Dispatchers.IO) {
                            try {
                                // The orientation tag is read from the saved file; a missing tag
                                // counts as normal, which maps to no rotation.
                                val exif = android.media.ExifInterface(file.absolutePath)
                                val orientation = exif.getAttributeInt(
                                    android.media.ExifInterface.TAG_ORIENTATION,
                                    android.media.ExifInterface.ORIENTATION_NORMAL
                                )
                                
                                // Only the three pure rotations are handled; flipped or transposed
                                // values fall to 0f, while ORIENTATION_ROTATE_90, for example,
                                // gives 90f.
                                val degree = when (orientation) {
                                    android.media.ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                                    android.media.ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                                    android.media.ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                                    else -> 0f
                                }
                                
                                // A null result from decodeFile takes the else branch, which only
                                // resets isCapturing.
                                val bitmap = android.graphics.BitmapFactory.decodeFile(file.absolutePath)
                                if (bitmap != null) {
                                    val matrix = android.graphics.Matrix()
                                    // Rotation is applied first and the mirror after it, so a
                                    // front-camera shot tagged 90 is turned 90 degrees and then
                                    // flipped horizontally.
                                    if (degree != 0f) matrix.postRotate(degree)
                                    // Espelha a foto se for a câmera frontal
                                    if (lensFacing.intValue == CameraSelector.LENS_FACING_FRONT) {
                                        matrix.postScale(-1f, 1f)
                                    }
                                    // A new bitmap is made only when rotation or mirroring is
                                    // needed; otherwise the decoded bitmap is reused as is.
                                    val finalBitmap = if (degree != 0f || lensFacing.intValue == CameraSelector.LENS_FACING_FRONT) {
                                        android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                                    } else {
                                        bitmap
                                    }
                                    
                                    // Salva o bitmap rodado e espelhado no arquivo
                                    java.io.FileOutputStream(file).use { out ->
                                        finalBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 92, out)
                                        // The file is overwritten in place at JPEG quality 92, so
                                        // the saved pixels already carry the rotation and
                                        // mirroring.
                                        out.flush()
                                    }
                                    
                                    // UI state is written only from the main dispatcher; this
                                    // launch is a child of the IO coroutine.
                                    launch(Dispatchers.Main) {
                                        showCapturedPhoto(finalBitmap, file, isCapturing, capturedBitmap, capturedFile)
                                    }
                                } else {
                                    launch(Dispatchers.Main) { isCapturing.value = false }
                                }
                            } catch (e: Exception) {
                                // Any failure while reading, decoding or rewriting is logged and
                                // only clears isCapturing, with no message to the user.
                                android.util.Log.e("CustomCamera", "Erro ao processar foto", e)
                                launch(Dispatchers.Main) { isCapturing.value = false }
                            }
                        }
                    }

                    // Capture failures go to handleCaptureError on the main thread, together with
                    // isCapturing.
                    override fun onError(exception: ImageCaptureException) {
                        coroutineScope.launch(Dispatchers.Main) {
                            handleCaptureError(context, exception, isCapturing)
                        }
                    }
                }
            )
        }
    }
}
