/*
 * Callable that opens the message's content with openMediaFile as an MP4 video under the given
 * file name.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import com.valvavo.app.data.local.entity.MessageEntity

internal class FullscreenVideoOpenFile(
    private val context: Context,
    private val message: MessageEntity,
    private val fileName: String,
) : () -> Unit {
    override fun invoke() = openMediaFile(context, message.content, fileName, "video/mp4")
}
