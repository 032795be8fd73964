/*
 * Renders the chat composer row as a composable object: an emoji-sheet toggle on the left, a
 * native EditText filling the middle, and attach and quick-camera buttons on the right. Every
 * piece of UI state arrives as a MutableState or MutableLongState owned by the caller, so the
 * click actions, the EditText factory and its updater all read and write the same holders. The
 * text in textInput is shared by the EditText and the camera-button check, so a change to it
 * recomposes the row.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.EditText
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.valvavo.app.R
import com.valvavo.app.ui.common.TooltipIconButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ChatInputRowContent(
    private val showKeyboardAndFocusInput: () -> Unit,
    private val hideKeyboard: () -> Unit,
    private val scrollToBottomSmoothly: () -> Unit,
    private val textColorArgb: Int,
    private val hintColorArgb: Int,
    private val showEmojiStickerSheet: MutableState<Boolean>,
    private val editTextRef: MutableState<EditText?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val viewModel: ChatViewModel,
    private val conversationId: String,
    private val otherUserId: String,
    private val textInput: MutableState<String>,
    private val lastTypingSentTime: MutableLongState,
    private val typingDebounceJob: MutableState<Job?>,
    private val showAttachmentSheet: MutableState<Boolean>,
    private val cameraInitialMode: MutableState<String>,
    private val showCameraDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    /**
     * AndroidView runs EditTextFactory once to create the view and runs EditTextUpdater after that
     * and on later recompositions, so state changes reach the existing EditText through the
     * updater rather than through a new view.
     */
    @Composable
    override fun invoke() {
        // With Arrangement.Start, the text field's weight(1f) takes all the width the fixed-size
        // buttons leave free. That keeps the emoji button at the left edge and pushes the inner
        // button group to the right.
        Row(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Emoji Button (pushed to left)
            IconButton(
                onClick = emojiToggleAction(
                    showKeyboardAndFocusInput = showKeyboardAndFocusInput,
                    hideKeyboard = hideKeyboard,
                    scrollToBottomSmoothly = scrollToBottomSmoothly,
                    showEmojiStickerSheet = showEmojiStickerSheet
                ),
                content = { EmojiToggleIcon(showEmojiStickerSheet = showEmojiStickerSheet) }
            )

            // 📝 Text field backed by a native EditText
            AndroidView(
                factory = EditTextFactory(
                    hintColorArgb = hintColorArgb,
                    textColorArgb = textColorArgb,
                    editTextRef = editTextRef,
                    scope = scope,
                    context = context,
                    viewModel = viewModel,
                    conversationId = conversationId,
                    otherUserId = otherUserId,
                    textInput = textInput,
                    lastTypingSentTime = lastTypingSentTime,
                    typingDebounceJob = typingDebounceJob,
                    scrollToBottomSmoothly = scrollToBottomSmoothly,
                    showEmojiStickerSheet = showEmojiStickerSheet
                ),
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                update = EditTextUpdater(
                    textColorArgb = textColorArgb,
                    hintColorArgb = hintColorArgb,
                    editTextRef = editTextRef,
                    textInput = textInput
                )
            )

            // 📎 Right Buttons Group (Stay together on the right side)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // ➕ Attach button
                TooltipIconButton(
                    tooltip = "Anexar arquivo ou mídia",
                    onClick = ShowAttachmentSheetAction(showAttachmentSheet = showAttachmentSheet)
                ) {
                    // The contentDescription is the label screen readers announce, and it is
                    // separate from the tooltip text shown on the button.
                    Icon(Icons.Default.Add, contentDescription = "Anexar Arquivo")
                }

                // 📷 Quick camera button, shown only while the input is blank
                if (textInput.value.isBlank()) {
                    // Reading textInput.value here subscribes this composition to it. The button
                    // hides once the text has any non-whitespace character, and text made only of
                    // spaces still counts as blank, so the button stays.
                    TooltipIconButton(
                        tooltip = "Tirar foto rápida",
                        onClick = OpenPhotoCameraAction(
                            cameraInitialMode = cameraInitialMode,
                            showCameraDialog = showCameraDialog
                        )
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_baseline_photo_camera),
                            contentDescription = "Câmera"
                        )
                    }
                }
            }
        }
    }
}
