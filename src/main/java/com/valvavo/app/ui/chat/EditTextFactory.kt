/*
 * Builds the chat message field as a platform EditText tied to shared Compose state. On creation
 * it stores itself in editTextRef, accepts inserted images, and attaches a TypingTextWatcher that
 * mirrors the text into textInput and sends typing signals. Focus and taps both close the emoji
 * and sticker sheet and scroll the conversation to the bottom.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.util.component1
import androidx.core.util.component2
import androidx.core.view.ViewCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class EditTextFactory(
    private val hintColorArgb: Int,
    private val textColorArgb: Int,
    private val editTextRef: MutableState<EditText?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val viewModel: ChatViewModel,
    private val conversationId: String,
    private val otherUserId: String,
    private val textInput: MutableState<String>,
    private val lastTypingSentTime: MutableLongState,
    private val typingDebounceJob: MutableState<Job?>,
    private val scrollToBottomSmoothly: () -> Unit,
    private val showEmojiStickerSheet: MutableState<Boolean>,
) : (Context) -> EditText {
    override fun invoke(ctx: Context): EditText =
        EditText(ctx).apply {
            // Set before the rest of the setup, so anything reading editTextRef can reach this
            // view as soon as it exists.
            editTextRef.value = this
            background = null
            hint = "Mensagem"
            setHintTextColor(hintColorArgb)
            setTextColor(textColorArgb)
            textSize = 15f
            maxLines = 4
            isSingleLine = false
            // With no IME action and the multi-line flag, Enter inserts a line break; the field
            // grows to four lines and scrolls beyond that.
            imeOptions = EditorInfo.IME_ACTION_NONE
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE

            val imageMimes = arrayOf(
                "image/*", "image/png", "image/jpeg", "image/webp", "image/gif",
            )
            // Items with a URI count as images, but only the first item's URI is passed to
            // handlePastedImage.
            ViewCompat.setOnReceiveContentListener(this, imageMimes) { _, payload ->
                val (images, remaining) = payload.partition { it.uri != null }
                if (images != null && images.clip.itemCount > 0) {
                    val uri = images.clip.getItemAt(0)?.uri
                    if (uri != null) {
                        handlePastedImage(scope, context, viewModel, conversationId, otherUserId, uri)
                    }
                }
                // Returning the non-URI remainder lets the EditText apply its default handling,
                // such as inserting plain text.
                remaining
            }

            addTextChangedListener(
                TypingTextWatcher(
                    viewModel, otherUserId, scope,
                    textInput, lastTypingSentTime, typingDebounceJob,
                )
            )
            // Only gaining focus does anything; losing focus leaves the sheet and scroll position
            // unchanged.
            onFocusChangeListener = android.view.View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    if (showEmojiStickerSheet.value) showEmojiStickerSheet.value = false
                    scrollToBottomSmoothly()
                }
            }
            // Tapping a field that already has focus fires no focus change, so the same reset is
            // repeated here.
            setOnClickListener {
                if (showEmojiStickerSheet.value) showEmojiStickerSheet.value = false
                scrollToBottomSmoothly()
            }
        }
}
