/*
 * Draws the Compose dialogs that create a Flash: the kind picker, the "Meu Flash" choice, the
 * full-screen text or voice editor, the image draft and the music draft. Only the music preview
 * player is held here. Every other draft value, visibility flag and status list comes in from the
 * caller as MutableState and is read or written in place, so the owning screen sees each change on
 * recomposition. StatusOptionsDialog and MyFlashActionDialog move control by setting
 * statusCreationMode and the show flags. The editors pass their state to click-handler builders
 * such as PublishTextStatusAction, voiceStatusSendAction and PostImageStatusAction.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.media.MediaPlayer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.StatusDto
import com.valvavo.app.media.AudioPlayerHelper
import com.valvavo.app.media.AudioRecorderHelper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Background colours offered for text and voice Flashes. */
internal val statusColorOptions = listOf(
    "#075E54", "#128C7E", "#25D366", "#34B7F1", "#7B1FA2", "#C2185B", "#F57C00", "#303F9F"
)

/** Row of colour swatches; the selected one gets a white ring. */
@Composable
private fun StatusColorPalette(newStatusBgColor: MutableState<String>) {
    // Each of the eight swatches is 32dp wide with 5dp padding on either side, so the row takes 8
    // × 42 = 336dp, centred in the full width.
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.Center) {
        // A swatch gets its ring only when the state string equals its hex exactly, so a colour
        // not in statusColorOptions leaves none ringed. A tap stores that hex, and the editors
        // parse it for their background.
        statusColorOptions.forEach { hex ->
            Box(
                modifier = Modifier
                    .padding(horizontal = 5.dp)
                    .size(32.dp)
                    .background(Color(android.graphics.Color.parseColor(hex)), CircleShape)
                    .then(if (newStatusBgColor.value == hex) Modifier.border(2.5.dp, Color.White, CircleShape) else Modifier)
                    .clickable { newStatusBgColor.value = hex }
                    .semantics { contentDescription = "Cor $hex" }
            )
        }
    }
}

/**
 * Full-screen create-Flash flow for the "text" and "voice" modes: the draft on its background
 * colour, the palette and the publish button.
 */
@Composable
internal fun CreateStatusFlowDialog(
    statusCreationMode: MutableState<String>,
    scope: CoroutineScope,
    apiService: ApiService,
    prefs: PreferencesManager,
    context: Context,
    newTextStatusContent: MutableState<String>,
    newStatusBgColor: MutableState<String>,
    isPostingStatus: MutableState<Boolean>,
    statusVoicePlayer: AudioPlayerHelper,
    statusVoiceRecorder: AudioRecorderHelper,
    voiceStatusPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    voiceRecordingAmplitudes: SnapshotStateList<Int>,
    voiceRecordingJob: MutableState<Job?>,
    voiceRecordedFile: MutableState<File?>,
    voiceRecordedBase64: MutableState<String?>,
    isVoiceRecording: MutableState<Boolean>,
    voiceRecordingSeconds: MutableState<Int>,
    showCreateStatusFlow: MutableState<Boolean>,
    showCreateTextStatusDialog: MutableState<Boolean>,
    statusesList: MutableState<List<StatusDto>>,
    activeStatusViewerList: MutableState<List<StatusDto>?>
) {
    // The dismiss request and the close icon share this one handler, so both pass the same
    // recorder, player and draft states to closeStatusFlow.
    val close = {
        closeStatusFlow(
            statusVoicePlayer, statusVoiceRecorder, voiceRecordingAmplitudes, voiceRecordingJob, voiceRecordedFile,
            voiceRecordedBase64, isVoiceRecording, voiceRecordingSeconds, showCreateStatusFlow,
            showCreateTextStatusDialog, newTextStatusContent
        )
    }
    // usePlatformDefaultWidth = false lets the dialog fill the whole screen instead of taking the
    // platform's default dialog width.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The background is parsed from newStatusBgColor on each recomposition. Android's
        // parseColor throws IllegalArgumentException for a string it cannot read, so this state
        // must hold a colour such as one from statusColorOptions.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(android.graphics.Color.parseColor(newStatusBgColor.value)))
        ) {
            IconButton(onClick = close, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) {
                Icon(Icons.Default.Close, contentDescription = "Fechar", tint = Color.White)
            }
            // Only the exact string "voice" shows the recorder; "text" and any other mode fall
            // through to the text field below.
            if (statusCreationMode.value == "voice") {
                Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The last 40 amplitude samples drawn as bars.
                    Row(modifier = Modifier.height(64.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Bar height scales each sample linearly into 4–64dp. Amplitude 0 gives
                        // 4dp, 16383 gives 4 + 982980 / 32767 = 4 + 29 = 33dp by integer division,
                        // and 32767 gives 64dp. coerceIn clamps negative or larger values. Each
                        // bar takes 4dp plus 2dp of padding, so 40 bars span at most 240dp.
                        voiceRecordingAmplitudes.takeLast(40).forEach { amp ->
                            Box(
                                modifier = Modifier
                                    .padding(horizontal = 1.dp)
                                    .width(4.dp)
                                    .height((4 + amp * 60 / 32767).coerceIn(4, 64).dp)
                                    .background(Color.White, RoundedCornerShape(2.dp))
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    // The elapsed seconds split into minutes and zero-padded seconds: 42 gives
                    // "0:42 / 1:00" and 65 gives "1:05 / 1:00". The "1:00" part is fixed text.
                    Text(
                        "%d:%02d / 1:00".format(voiceRecordingSeconds.value / 60, voiceRecordingSeconds.value % 60),
                        color = Color.White,
                        fontSize = 20.sp
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // While isVoiceRecording is true, only the stop button shows. The record
                        // button, and the play button when a file exists, appear once it is false.
                        if (isVoiceRecording.value) {
                            // Stopping hands the recorder, scope, job, recording flag and both
                            // result states (file and Base64) to stopVoiceStatusRecording. The
                            // amplitude list and seconds counter are not passed.
                            FloatingActionButton(
                                onClick = {
                                    stopVoiceStatusRecording(statusVoiceRecorder, scope, voiceRecordingJob, isVoiceRecording, voiceRecordedFile, voiceRecordedBase64)
                                },
                                containerColor = Color(0xFFEF4444),
                                contentColor = Color.White
                            ) { Icon(Icons.Default.Stop, contentDescription = "Parar") }
                        } else {
                            // StartVoiceRecordingAction is called during composition and its
                            // result becomes the click handler. Along with the recorder state, it
                            // receives the permission launcher, the amplitude list and the seconds
                            // counter.
                            FloatingActionButton(
                                onClick = StartVoiceRecordingAction(
                                    context, statusVoiceRecorder, voiceRecordingAmplitudes, scope,
                                    voiceStatusPermissionLauncher, voiceRecordingJob, voiceRecordedFile,
                                    voiceRecordedBase64, isVoiceRecording, voiceRecordingSeconds
                                ),
                                containerColor = Color.White,
                                contentColor = Color(0xFF075E54)
                            ) { Icon(Icons.Default.Mic, contentDescription = "Gravar") }
                            // Reading the state once into a local val lets Kotlin smart-cast it to
                            // a non-null File, and the play lambda keeps this same File even if
                            // the state changes later.
                            val recorded = voiceRecordedFile.value
                            if (recorded != null) {
                                Spacer(modifier = Modifier.width(16.dp))
                                // Playback gets the key "status_voice_" plus the file name,
                                // together with the file's absolute path.
                                IconButton(onClick = { statusVoicePlayer.playAudio("status_voice_${recorded.name}", recorded.absolutePath) }) {
                                    Icon(Icons.Default.PlayArrow, contentDescription = "Ouvir", tint = Color.White)
                                }
                            }
                        }
                    }
                }
            } else {
                // Any mode other than "voice" edits newTextStatusContent directly, and each
                // keystroke writes the state. The transparent container and indicator colours
                // leave only the white text and cursor over the chosen background.
                TextField(
                    value = newTextStatusContent.value,
                    onValueChange = { newTextStatusContent.value = it },
                    modifier = Modifier.align(Alignment.Center).fillMaxWidth().padding(24.dp),
                    placeholder = {
                        Text("Digite um Flash", color = Color.White.copy(alpha = 0.6f), fontSize = 28.sp,
                            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                    },
                    textStyle = TextStyle(color = Color.White, fontSize = 28.sp, textAlign = TextAlign.Center),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        cursorColor = Color.White
                    )
                )
            }
            // The palette and send button sit at the bottom in both modes, so the background
            // colour can be changed while recording or typing.
            Column(modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp)) {
                StatusColorPalette(newStatusBgColor)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // The send button uses the same mode test as the body. In "voice" mode its
                    // handler comes from voiceStatusSendAction with the recorded Base64; any other
                    // mode uses PublishTextStatusAction with the typed text.
                    if (statusCreationMode.value == "voice") {
                        FloatingActionButton(
                            onClick = voiceStatusSendAction(
                                scope, voiceRecordedBase64, isPostingStatus, apiService, prefs, context,
                                newStatusBgColor, statusVoicePlayer, statusVoiceRecorder, voiceRecordingAmplitudes,
                                voiceRecordingJob, voiceRecordedFile, isVoiceRecording, voiceRecordingSeconds,
                                showCreateStatusFlow, showCreateTextStatusDialog, newTextStatusContent,
                                statusesList, activeStatusViewerList
                            ),
                            containerColor = Color(0xFF25D366),
                            contentColor = Color.White
                        ) { voiceStatusSendContent(isPostingStatus) }
                    } else {
                        // PublishStatusIcon returns a composable, which is invoked right away to
                        // draw the icon for the current isPostingStatus.
                        FloatingActionButton(
                            onClick = PublishTextStatusAction(
                                scope, newTextStatusContent, isPostingStatus, apiService, prefs, context,
                                newStatusBgColor, statusVoicePlayer, statusVoiceRecorder, voiceRecordingAmplitudes,
                                voiceRecordingJob, voiceRecordedFile, voiceRecordedBase64, isVoiceRecording,
                                voiceRecordingSeconds, showCreateStatusFlow, showCreateTextStatusDialog,
                                statusesList, activeStatusViewerList
                            ),
                            containerColor = Color(0xFF25D366),
                            contentColor = Color.White
                        ) { PublishStatusIcon(isPostingStatus)() }
                    }
                }
            }
        }
    }
}

/**
 * Image Flash draft picked from the gallery: preview, caption and the share button.
 */
@Composable
internal fun CreateImageStatusDialog(
    scope: CoroutineScope,
    apiService: ApiService,
    prefs: PreferencesManager,
    context: Context,
    isPostingStatus: MutableState<Boolean>,
    newImageStatusBase64: MutableState<String>,
    newImageStatusCaption: MutableState<String>,
    showCreateImageStatusDialog: MutableState<Boolean>,
    statusesList: MutableState<List<StatusDto>>,
    activeStatusViewerList: MutableState<List<StatusDto>?>
) {
    // The handler from CloseImageStatusDialogAction serves both the dismiss request and the close
    // icon.
    val close = CloseImageStatusDialogAction(showCreateImageStatusDialog)
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // Box draws its children in order, so the preview goes first and the close icon and
            // caption bar are drawn on top of it.
            Base64StatusPreview(newImageStatusBase64)
            IconButton(onClick = close, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) {
                Icon(Icons.Default.Close, contentDescription = "Fechar", tint = Color.White)
            }
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.5f))
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the caption field all the row width left after the 12dp spacer
                // and the share button.
                OutlinedTextField(
                    value = newImageStatusCaption.value,
                    onValueChange = NewImageCaptionChanged(newImageStatusCaption),
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Adicionar uma legenda...", color = Color.White.copy(alpha = 0.5f)) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color.White,
                        unfocusedBorderColor = Color.White.copy(alpha = 0.5f),
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White
                    )
                )
                Spacer(modifier = Modifier.width(12.dp))
                // The share button is disabled while isPostingStatus is true, so a tap here cannot
                // start a second post while one is pending. Its label reads the same flag.
                Button(
                    onClick = PostImageStatusAction(
                        scope, apiService, prefs, context, isPostingStatus, newImageStatusBase64,
                        newImageStatusCaption, showCreateImageStatusDialog, statusesList, activeStatusViewerList
                    ),
                    enabled = !isPostingStatus.value,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF25D366))
                ) { ShareButtonLabel(isPostingStatus) }
            }
        }
    }
}

/**
 * Choice of the kind of Flash to create: text, voice, a photo from the gallery, the camera or music.
 */
@Composable
internal fun StatusOptionsDialog(
    showStatusOptionsDialog: MutableState<Boolean>,
    statusCreationMode: MutableState<String>,
    showCreateStatusFlow: MutableState<Boolean>,
    onOpenCamera: () -> Unit,
    onPickMusic: () -> Unit,
    onPickImage: () -> Unit
) {
    // The text and voice choices share this helper. It hides this dialog, stores the mode, then
    // opens the full-screen flow that reads that mode.
    val start = { mode: String ->
        showStatusOptionsDialog.value = false
        statusCreationMode.value = mode
        showCreateStatusFlow.value = true
    }
    // AlertDialog needs a confirmButton, but it is left empty because every choice is a button in
    // the text column; only "Cancelar" sits in the dismiss slot.
    AlertDialog(
        onDismissRequest = { showStatusOptionsDialog.value = false },
        title = { Text("Novo Flash") },
        text = {
            Column {
                TextButton(onClick = { start("text") }) { Text("Texto") }
                TextButton(onClick = { start("voice") }) { Text("Voz") }
                // Gallery, camera and music hide this dialog first, then hand control to the
                // caller's callback rather than to the create flow.
                TextButton(onClick = {
                    showStatusOptionsDialog.value = false
                    onPickImage()
                }) { Text("Foto da galeria") }
                TextButton(onClick = {
                    showStatusOptionsDialog.value = false
                    onOpenCamera()
                }) { Text("Câmera") }
                TextButton(onClick = {
                    showStatusOptionsDialog.value = false
                    onPickMusic()
                }) { Text("Música") }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { showStatusOptionsDialog.value = false }) { Text("Cancelar") } }
    )
}

/**
 * Options of "Meu Flash" when I have statuses: view them, or create a new one.
 */
@Composable
internal fun MyFlashActionDialog(
    showMyFlashActionDialog: MutableState<Boolean>,
    showStatusOptionsDialog: MutableState<Boolean>,
    onViewMine: () -> Unit
) {
    AlertDialog(
        onDismissRequest = { showMyFlashActionDialog.value = false },
        title = { Text("Meu Flash") },
        text = {
            Column {
                // Hides this dialog before handing control to onViewMine.
                TextButton(onClick = {
                    showMyFlashActionDialog.value = false
                    onViewMine()
                }) { Text("Ver meus Flashes") }
                // This switches dialogs instead of opening the flow directly: this one closes and
                // the kind picker (showStatusOptionsDialog) opens.
                TextButton(onClick = {
                    showMyFlashActionDialog.value = false
                    showStatusOptionsDialog.value = true
                }) { Text("Criar novo Flash") }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { showMyFlashActionDialog.value = false }) { Text("Fechar") } }
    )
}

/**
 * Music Flash draft (a catalogue track or a file of the phone): album art, editable title, the
 * preview player, then caption, colour and publish (musicStatusCaptionDialog).
 */
@Composable
internal fun CreateMusicStatusDialog(
    scope: CoroutineScope,
    apiService: ApiService,
    prefs: PreferencesManager,
    context: Context,
    isPostingStatus: MutableState<Boolean>,
    newMusicStatusTitle: MutableState<String>,
    newMusicStatusArtist: MutableState<String>,
    newMusicStatusAlbumArt: MutableState<String>,
    newMusicStatusAudioBase64: MutableState<String>,
    newMusicStatusCaption: MutableState<String>,
    newMusicStatusBgColor: MutableState<String>,
    showCreateMusicStatusDialog: MutableState<Boolean>,
    statusesList: MutableState<List<StatusDto>>,
    activeStatusViewerList: MutableState<List<StatusDto>?>
) {
    // The preview MediaPlayer belongs to this dialog alone and is remembered across
    // recompositions. The play toggle, the close handler and the caption dialog all share it.
    val previewPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val isPlayingPreview = remember { mutableStateOf(false) }
    // A DisposableEffect keyed on Unit runs once when the dialog enters composition.
    // PreviewPlayerDisposer supplies its onDispose result, which runs when the dialog leaves
    // composition.
    DisposableEffect(Unit) { PreviewPlayerDisposer(previewPlayer) }
    // The close handler is built from the preview player and the visibility flag, and it serves
    // both the dismiss request and the close icon.
    val close = StopMusicPreviewAction(previewPlayer, showCreateMusicStatusDialog)
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(android.graphics.Color.parseColor(newMusicStatusBgColor.value)))
        ) {
            Column(
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(modifier = Modifier.size(200.dp).clip(RoundedCornerShape(16.dp)).background(Color.Black.copy(alpha = 0.3f))) {
                    // HomeScreenAlbumArt returns a composable that is invoked at once inside the
                    // 200dp rounded box, with the box's translucent black behind it.
                    HomeScreenAlbumArt(newMusicStatusAlbumArt)()
                }
                TextField(
                    value = newMusicStatusTitle.value,
                    onValueChange = NewMusicStatusTitleSetter(newMusicStatusTitle),
                    singleLine = true,
                    textStyle = TextStyle(color = Color.White, fontSize = 20.sp, textAlign = TextAlign.Center),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent
                    )
                )
                // The artist line is left out when the artist is empty or only whitespace.
                if (newMusicStatusArtist.value.isNotBlank()) Text(newMusicStatusArtist.value, color = Color.White.copy(alpha = 0.8f))
                // PreviewToggleAction receives the context, the playing flag, the player holder
                // and the audio Base64. PreviewIcon draws from the same isPlayingPreview flag.
                IconButton(onClick = PreviewToggleAction(context, isPlayingPreview, previewPlayer, newMusicStatusAudioBase64)) {
                    PreviewIcon(isPlayingPreview)()
                }
            }
            IconButton(onClick = close, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) {
                Icon(Icons.Default.Close, contentDescription = "Fechar", tint = Color.White)
            }
            Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                // The caption dialog receives the palette, caption, colour and every music draft
                // state. It also gets previewPlayer and the shared statusesList and
                // activeStatusViewerList.
                musicStatusCaptionDialog(
                    statusColorOptions, newMusicStatusBgColor, newMusicStatusCaption, scope, isPostingStatus, previewPlayer,
                    apiService, prefs, context, newMusicStatusTitle, newMusicStatusArtist, newMusicStatusAlbumArt,
                    newMusicStatusAudioBase64, showCreateMusicStatusDialog, statusesList, activeStatusViewerList
                )
            }
        }
    }
}
