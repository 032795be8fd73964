/*
 * Plays voice-note messages by first turning each note's content into a local file on an IO
 * coroutine, then preparing a MediaPlayer on the main thread. The file comes from an existing
 * path, a cached copy, a download or decoded base64. Playback state is published through three
 * StateFlows (playing flag, message id, progress fraction), and a polling coroutine refreshes the
 * progress one. While a note plays, a proximity listener switches output between earpiece and
 * speaker, and pause() and stop() undo that routing. stop() is the one teardown path shared by new
 * requests, errors and completion.
 */
package com.valvavo.app.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.util.Base64
import android.util.Log
import com.valvavo.app.util.ProximitySensorHelper
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AudioPlayerHelper(private val context: Context) {

    private val TAG = "AudioPlayerHelper"
    /**
     * Coroutines launched here start on the main thread, so the progress loop and state writes run
     * there; only the loading work switches to IO.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val proximityHelper = ProximitySensorHelper(context)

    private var mediaPlayer: MediaPlayer? = null

    /**
     * Set only once the player has actually started, unlike _playingMessageId, which is set as
     * soon as loading begins; the same-note toggle in playAudio depends on this.
     */
    private var currentPlayingMessageId: String? = null

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _playingMessageId = MutableStateFlow<String?>(null)
    val playingMessageId: StateFlow<String?> = _playingMessageId.asStateFlow()

    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress.asStateFlow()

    private var progressJob: Job? = null

    // Download/decode of the note that is about to play; stop() cancels it
    private var loadJob: Job? = null

    /**
     * Invoked after stop() has already cleared all state, with the id of the note that finished.
     */
    var onAudioCompleted: ((messageId: String) -> Unit)? = null

    init {
        // Sensor changes reroute only while playing; pause() and stop() also stop the listener.
        proximityHelper.onProximityChanged = { isNear ->
            if (_isPlaying.value) {
                routeAudio(isNear)
            }
        }
    }

    /**
     * Near the ear it uses communication mode with the speakerphone off and, on API 31 and later,
     * the built-in earpiece. Away from the ear it selects the built-in speaker (or clears the
     * device) and returns to normal mode with the speakerphone on.
     */
    private fun routeAudio(isNearEar: Boolean) {
        try {
            if (isNearEar) {
                // Proximidade detectada: Rotear para o auscultador/fone de ouvido (Earpiece)
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioManager.isSpeakerphoneOn = false

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val devices = audioManager.availableCommunicationDevices
                    val earpiece = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                    if (earpiece != null) {
                        audioManager.setCommunicationDevice(earpiece)
                    }
                }
            } else {
                // Longe do rosto: Rotear para o alto-falante externo (Speaker)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val devices = audioManager.availableCommunicationDevices
                    val speaker = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    if (speaker != null) {
                        audioManager.setCommunicationDevice(speaker)
                    } else {
                        audioManager.clearCommunicationDevice()
                    }
                }
                if (audioManager.mode != AudioManager.MODE_NORMAL) {
                    audioManager.mode = AudioManager.MODE_NORMAL
                }
                audioManager.isSpeakerphoneOn = true
            }

            // Retomar o MediaPlayer se a troca de roteamento o interrompeu durante a reprodução
            val player = mediaPlayer
            // A mode switch can halt the player, so it is resumed when the state says playing but
            // the player is not. On the first call from playAudio, mediaPlayer is still null, so
            // this is skipped.
            if (player != null && _isPlaying.value && !player.isPlaying) {
                try {
                    player.start()
                } catch (e: Exception) {
                    Log.w(TAG, "Falha ao retomar MediaPlayer na transição de áudio: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao rotear áudio: ${e.message}")
        }
    }

    fun playAudio(messageId: String, content: String) {
        // Tapping the playing note pauses it. Tapping it again while paused fails this check
        // because pause() cleared _isPlaying, so the note restarts from the beginning.
        if (currentPlayingMessageId == messageId && _isPlaying.value) {
            pause()
            return
        }

        // Cancels any earlier load and releases the previous player before a new one is built.
        stop()

        // Define o estado imediatamente para feedback imediato na UI
        _playingMessageId.value = messageId

        // Executar o download/decodificação em background para evitar ANR / travamentos da UI
        loadJob = scope.launch(Dispatchers.IO) {
            try {
                // Returns null on a failed download or decode, in which case the URL branch below
                // streams the content directly.
                val voiceNoteFile = getOrCreateAudioFile(messageId, content)

                withContext(Dispatchers.Main) {
                    try {
                        // Sincronizar o estado de roteamento ANTES de iniciar o player
                        routeAudio(proximityHelper.isNearEar())

                        // Ligar o sensor de proximidade para roteamento entre auscultador/alto-falante
                        proximityHelper.startListening()

                        // Assigned before setup, so that stop() releases it if a step below fails
                        mediaPlayer = MediaPlayer()
                        mediaPlayer?.apply {
                            setAudioAttributes(
                                AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build()
                            )
                            // The local file is preferred, then a remote URL. Otherwise the
                            // request is abandoned: return@withContext skips the state updates and
                            // the progress tracker.
                            if (voiceNoteFile != null && voiceNoteFile.exists() && voiceNoteFile.length() > 0) {
                                setDataSource(voiceNoteFile.absolutePath)
                            } else if (content.startsWith("http://") || content.startsWith("https://")) {
                                setDataSource(content)
                            } else {
                                Log.e(TAG, "Nenhum arquivo ou URL de áudio válido disponível")
                                this@AudioPlayerHelper.stop()
                                return@withContext
                            }
                            
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener.
                            setOnErrorListener { _, what, extra ->
                                Log.e(TAG, "MediaPlayer error: what=$what, extra=$extra")
                                this@AudioPlayerHelper.stop()
                                true
                            }
                            
                            // prepare() is synchronous, and start() is only valid after it
                            // returns.
                            prepare()
                            start()
                        }

                        // Set after start() so the loop condition in startProgressTracker holds
                        // when it begins.
                        currentPlayingMessageId = messageId
                        _playingMessageId.value = messageId
                        _isPlaying.value = true

                        mediaPlayer?.setOnCompletionListener {
                            // Read before stop() nulls it, so the callback still gets the finished
                            // id.
                            val finishedId = currentPlayingMessageId
                            stop()
                            if (finishedId != null) {
                                onAudioCompleted?.invoke(finishedId)
                            }
                        }

                        startProgressTracker()
                    } catch (e: Exception) {
                        Log.e(TAG, "Erro ao reproduzir áudio no MediaPlayer: ${e.message}", e)
                        stop()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Erro no download do áudio em background: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    stop()
                }
            }
        }
    }

    /**
     * Any earlier tracker is cancelled first so that only one loop writes progress.
     */
    private fun startProgressTracker() {
        progressJob?.cancel()
        progressJob = scope.launch {
            // Exits as soon as playback is paused or the player is released. Pause leaves the last
            // fraction in place, while stop() resets it to 0.
            while (_isPlaying.value && mediaPlayer != null) {
                try {
                    val currentPos = mediaPlayer?.currentPosition ?: 0
                    // Example: position 1500 of duration 6000 ms gives 0.25. A non-positive
                    // duration leaves progress unchanged instead of dividing by it.
                    val totalDuration = mediaPlayer?.duration ?: 1
                    if (totalDuration > 0) {
                        _progress.value = currentPos.toFloat() / totalDuration.toFloat()
                    }
                } catch (e: Exception) {
                    // Ignorar se o tocador for liberado entre verificações
                }
                // 60 ms gives roughly sixteen updates per second.
                delay(60)
            }
        }
    }

    /**
     * Clears the playing flag but keeps the player and currentPlayingMessageId. If the player was
     * never created, the flag is still cleared.
     */
    fun pause() {
        try {
            mediaPlayer?.pause()
            _isPlaying.value = false
        } catch (e: Exception) {
            // Ignorar erros ao pausar se já estiver liberado
        }
        // Desligar o escutador de proximidade e restaurar o roteamento de áudio
        proximityHelper.stopListening()
        resetAudioRouting()
    }

    /**
     * Also cancels a load still in progress, so a download that finishes later never starts a
     * player. Every step tolerates a null player, so it can run with nothing loaded.
     */
    fun stop() {
        loadJob?.cancel()
        progressJob?.cancel()
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        } catch (e: Exception) {
            // Ignorar erros ao liberar
        }
        // Cleared even when stop() or release() threw, so no released player is reused.
        mediaPlayer = null
        currentPlayingMessageId = null
        _playingMessageId.value = null
        _isPlaying.value = false
        _progress.value = 0f

        // Desligar o escutador de proximidade e restaurar o roteamento de áudio
        proximityHelper.stopListening()
        resetAudioRouting()
    }

    /**
     * Unlike the far-from-ear branch of routeAudio, this leaves the speakerphone off.
     */
    private fun resetAudioRouting() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            }
            if (audioManager.mode != AudioManager.MODE_NORMAL) {
                audioManager.mode = AudioManager.MODE_NORMAL
            }
            audioManager.isSpeakerphoneOn = false
        } catch (e: Exception) {
            // Ignorar falhas de cleanup
        }
    }

    /**
     * Tries an existing local path, then a cache file named by message id, then a download for
     * http(s) content, else base64 decoding. The cache is keyed only by id, so a later call with
     * the same id reuses the first file whatever its content.
     */
    private fun getOrCreateAudioFile(messageId: String, content: String): File? {
        if (content.startsWith("/") || content.startsWith("file://")) {
            val f = File(content.removePrefix("file://"))
            if (f.exists() && f.length() > 0) return f
        }

        val file = File(context.cacheDir, "audio_msg_$messageId.m4a")
        if (file.exists() && file.length() > 0) return file

        if (content.startsWith("http://") || content.startsWith("https://")) {
            try {
                val url = URL(content)
                val connection = url.openConnection() as HttpURLConnection
                // 15 s limits apply separately to connecting and to each read.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.doInput = true
                connection.connect()

                // The response body is copied straight into the cache file that later calls will
                // reuse.
                connection.inputStream.use { input ->
                    FileOutputStream(file).use { output ->
                        input.copyTo(output)
                    }
                }
                return file
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao baixar áudio R2: ${e.message}")
                // A partial copy would be taken as the note's audio from then on
                file.delete()
                return null
            }
        } else {
            try {
                // For data-URI style input such as "data:audio/mp4;base64,AAAA", only the text
                // after the first comma is decoded.
                val base64 = if (content.contains(",")) content.substringAfter(",") else content
                // Invalid base64 throws IllegalArgumentException, which is caught below and
                // returns null.
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                FileOutputStream(file).use { out ->
                    out.write(bytes)
                }
                return file
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao decodificar base64", e)
                return null
            }
        }
    }
}
