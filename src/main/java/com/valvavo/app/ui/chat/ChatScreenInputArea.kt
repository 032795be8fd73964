/*
 * Builds the bottom input area of a chat screen in Compose, switching between a voice-recording
 * bar and a text-entry row according to shared state. The class only reads MutableState objects
 * owned by its caller, so reading them inside invoke() makes the UI recompose when they change,
 * and the action objects it creates write back into those same states. From top to bottom it shows
 * an optional reply bar, then either the recording controls or an optional clipboard image
 * preview, the text row with a mic or send button, and an animated emoji and sticker sheet.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.net.Uri
import android.widget.EditText
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.media.AudioRecorderHelper
import com.valvavo.app.ui.theme.DangerRed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds no state of its own: every constructor parameter is shared state, a callback or a
 * dependency passed straight through to the child content or action objects built in invoke(), so
 * whoever owns those states controls what this area shows.
 */
class ChatScreenInputArea(
    private val replyingToMessage: MutableState<MessageEntity?>,
    private val resolveSenderName: (String) -> String,
    private val otherDisplayName: String,
    private val currentConv: State<ConversationEntity?>,
    private val isRecording: MutableState<Boolean>,
    private val audioRecorderHelper: AudioRecorderHelper,
    private val viewModel: ChatViewModel,
    private val otherUserId: String,
    private val recordingAmplitudes: SnapshotStateList<Int>,
    private val context: Context,
    private val recordingJob: MutableState<Job?>,
    private val recordingSeconds: MutableIntState,
    private val scope: CoroutineScope,
    private val conversationId: String,
    private val clipboardImageUri: MutableState<Uri?>,
    private val showKeyboardAndFocusInput: () -> Unit,
    private val hideKeyboard: () -> Unit,
    private val scrollToBottomSmoothly: () -> Unit,
    private val showEmojiStickerSheet: MutableState<Boolean>,
    private val editTextRef: MutableState<EditText?>,
    private val textInput: MutableState<String>,
    private val lastTypingSentTime: MutableLongState,
    private val typingDebounceJob: MutableState<Job?>,
    private val showAttachmentSheet: MutableState<Boolean>,
    private val cameraInitialMode: MutableState<String>,
    private val showCameraDialog: MutableState<Boolean>
) {

    /**
     * Declared as an operator so the owner can write ChatScreenInputArea(...)() inside its own
     * composable; it must run in a composition because it reads MaterialTheme and emits layout.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The reply bar appears in both recording and text mode whenever a reply target is
            // set. Only its top corners are rounded so it sits flush on the row beneath, and
            // ChatReplyBarContent is built and invoked on the spot each time this recomposes.
            if (replyingToMessage.value != null) {
                Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), shape = RoundedCornerShape(16.dp, 16.dp, 0.dp, 0.dp), color = MaterialTheme.colorScheme.surfaceVariant, content = { ChatReplyBarContent(resolveSenderName, otherDisplayName, replyingToMessage, currentConv)() })
            }
            // isRecording is the single switch between the two modes, so the clipboard preview,
            // text field and emoji sheet are not composed at all while a recording is running.
            if (isRecording.value) {
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The delete button cancels the recording (ChatRecordingCancelAction): the file
                    // is discarded and nothing is sent.
                    IconButton(onClick = ChatRecordingCancelAction(audioRecorderHelper, viewModel, otherUserId, recordingAmplitudes, context, recordingJob, isRecording, recordingSeconds), modifier = Modifier, colors = IconButtonDefaults.iconButtonColors(containerColor = DangerRed.copy(alpha = 0.15f)), content = { Icon(Icons.Default.Delete, contentDescription = null) })
                    Spacer(modifier = Modifier.width(12.dp))
                    // weight(1f) gives the timer and level bars all the width left over, which
                    // keeps the 46dp send button pinned to the right edge.
                    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Box(modifier = Modifier.size(10.dp).background(DangerRed, CircleShape))
                        Spacer(modifier = Modifier.width(8.dp))
                        // Elapsed seconds are split with integer division and remainder, for
                        // example 75 gives 75 / 60 = 1 and 75 % 60 = 15, shown as 01:15. Past 99
                        // minutes the minute field simply grows wider. String.format uses the
                        // default locale.
                        Text(text = String.format("Gravando: %02d:%02d", recordingSeconds.intValue / 60, recordingSeconds.intValue % 60), color = DangerRed, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.width(8.dp))
                        Row(modifier = Modifier.height(20.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Level bars for the last 14 samples, scaled against 12000 and kept within 20%..100% of 18dp
                            for (amp in recordingAmplitudes.takeLast(14)) {
                                // amp is an Int divided by a Float, so this is float division. For
                                // example 6000 gives 0.5, so the bar is 9dp. 1000 gives about
                                // 0.083, which is raised to 0.2, so the bar is 3.6dp. 30000 gives
                                // 2.5, which is capped at 1, so the bar is 18dp and still fits
                                // inside the 20dp row.
                                val barHeight = ((amp / 12000.0f).coerceIn(0.2f, 1f) * 18).dp
                                Box(modifier = Modifier.width(2.5.dp).height(barHeight).clip(RoundedCornerShape(1.dp)).background(DangerRed.copy(alpha = 0.85f)))
                            }
                        }
                    }
                    // Sending a recording goes through ChatRecordingStopAction, which gets the scope and
                    // conversationId. It also gets the recording job, the seconds counter and the
                    // isRecording flag, so it can end the session from here.
                    IconButton(onClick = ChatRecordingStopAction(viewModel, otherUserId, audioRecorderHelper, recordingAmplitudes, scope, recordingJob, recordingSeconds, isRecording, conversationId), modifier = Modifier.size(46.dp), colors = IconButtonDefaults.iconButtonColors(containerColor = MaterialTheme.colorScheme.primary), content = { Icon(Icons.Default.Send, contentDescription = null) })
                }
            } else {
                // The pasted-image preview only shows in text mode, above the input row.
                // ClipboardImageRow gets the same uri state, so it can clear it and make this
                // preview disappear.
                if (clipboardImageUri.value != null) {
                    Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant, shadowElevation = 4.dp, border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.4f)), content = { ClipboardImageRow(clipboardImageUri, scope, context, viewModel, conversationId, otherUserId) })
                }
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Theme colours are turned into ARGB ints here, inside the composable scope,
                    // because MaterialTheme can only be read there. The ints are handed to
                    // ChatInputRowContent, which receives them as plain values.
                    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()
                    val hintColor = MaterialTheme.colorScheme.onSurfaceVariant.toArgb()
                    // weight(1f) lets the rounded input field take whatever width the fixed 46dp
                    // action button leaves. The keyboard, scroll, emoji, attachment and camera
                    // callbacks and states all go to ChatInputRowContent, which drives those
                    // sheets and dialogs.
                    Surface(modifier = Modifier.weight(1f).padding(end = 8.dp), shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)), content = { ChatInputRowContent(showKeyboardAndFocusInput, hideKeyboard, scrollToBottomSmoothly, textColor, hintColor, showEmojiStickerSheet, editTextRef, scope, context, viewModel, conversationId, otherUserId, textInput, lastTypingSentTime, typingDebounceJob, showAttachmentSheet, cameraInitialMode, showCameraDialog)() })
                    // isBlank treats whitespace-only text as empty, so the mic button stays until
                    // real characters are typed. Typing the first character recomposes this row
                    // and swaps in the send button.
                    if (textInput.value.isBlank()) {
                        IconButton(onClick = StartRecordingAction(audioRecorderHelper, viewModel, otherUserId, recordingAmplitudes, scope, context, isRecording, recordingSeconds, recordingJob), modifier = Modifier.size(46.dp), colors = IconButtonDefaults.iconButtonColors(containerColor = MaterialTheme.colorScheme.primary), content = { Icon(Icons.Default.Mic, contentDescription = null) })
                    } else {
                        // SendMessageAction receives textInput, the reply target and both
                        // typing-indicator states, so it reads the text to send from them and can
                        // reset any of them after sending.
                        IconButton(onClick = SendMessageAction(viewModel, conversationId, otherUserId, textInput, typingDebounceJob, replyingToMessage, lastTypingSentTime), modifier = Modifier.size(46.dp), colors = IconButtonDefaults.iconButtonColors(containerColor = MaterialTheme.colorScheme.primary), content = { Icon(Icons.Default.Send, contentDescription = null) })
                    }
                }
                // The emoji and sticker sheet expands below the input row while its flag is true,
                // and it also receives textInput. Because it sits in the text-mode branch,
                // starting a recording removes it from composition at once instead of playing the
                // shrink animation.
                AnimatedVisibility(visible = showEmojiStickerSheet.value, enter = expandVertically(), exit = shrinkVertically(), content = { EmojiStickerSheetContent(scrollToBottomSmoothly, showEmojiStickerSheet, textInput, viewModel, conversationId, otherUserId) })
            }
        }
    }

}
