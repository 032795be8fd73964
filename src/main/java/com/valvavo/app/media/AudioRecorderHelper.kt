/*
 * Records microphone audio into an AAC file in an MPEG-4 container under the app cache directory,
 * one recording at a time. startRecording creates a timestamped file and a configured
 * MediaRecorder, stopRecording finalizes the recording and returns that file, and cancelRecording
 * releases the recorder and deletes the file. The recorder and the output file are the state these
 * calls share, and getMaxAmplitude reads from whichever recorder is active. A failure while
 * starting or stopping falls back to cancelRecording, so the caller gets null and no partial file
 * is left behind.
 */
package com.valvavo.app.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log

import java.io.File

class AudioRecorderHelper(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var currentOutputFile: File? = null

    /**
     * Returns the file being written, or null if any setup step threw. MediaRecorder requires its
     * setters in this order (source, format, encoder, parameters, output, prepare, start);
     * swapping them throws IllegalStateException.
     */
    fun startRecording(): File? {
        try {
            val dir = context.cacheDir
            val file = File(dir, "audio_record_${System.currentTimeMillis()}.m4a")
            currentOutputFile = file

            val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }.also { recorder = it }.apply {
                // Stored first, so that cancelRecording releases it if a step below throws
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(32_000)
                setAudioSamplingRate(44100)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            recorder = mediaRecorder
            return file
        } catch (e: Exception) {
            Log.e("AudioRecorderHelper", "Erro ao iniciar gravação", e)
            cancelRecording()
            return null
        }
    }

    /**
     * Peak amplitude since the previous call, or 0 when nothing is recording or the recorder
     * rejects the call.
     */
    fun getMaxAmplitude(): Int {
        return try {
            recorder?.maxAmplitude ?: 0
        } catch (e: Exception) {
            0
        }
    }

    /**
     * MediaRecorder.stop throws when no valid audio was captured, for example when it runs right
     * after start; the file is then deleted and null is returned. After a successful stop
     * currentOutputFile is kept, so a later cancelRecording deletes the returned file.
     */
    fun stopRecording(): File? {
        try {
            recorder?.apply {
                stop()
                release()
            }
            recorder = null
            return currentOutputFile
        } catch (e: Exception) {
            Log.e("AudioRecorderHelper", "Erro ao finalizar gravação", e)
            cancelRecording()
            return null
        }
    }

    /**
     * Calling reset before release and ignoring its errors lets this run in any recorder state,
     * including after a failed start.
     */
    fun cancelRecording() {
        try {
            recorder?.apply {
                reset()
                release()
            }
        } catch (ignored: Exception) {}
        recorder = null
        currentOutputFile?.delete()
        currentOutputFile = null
    }
}
