/*
 * Callable click handler that opens base64 content as a JPEG file with a time-stamped name.
 */
package com.valvavo.app.ui.chat

import android.content.Context

internal class OpenPhotoAction(
    private val context: Context,
    private val base64Content: String,
) : () -> Unit {
    override fun invoke() {
        openMediaFile(context, base64Content, "foto_${System.currentTimeMillis()}.jpg", "image/jpeg")
    }
}
