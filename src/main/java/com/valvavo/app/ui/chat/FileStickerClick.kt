/*
 * Click handler for a saved sticker file: it sends the file's absolute path, then calls onDismiss.
 */
package com.valvavo.app.ui.chat

import java.io.File

internal class FileStickerClick(private val onSendSticker: (String) -> Unit, private val file: File, private val onDismiss: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        onSendSticker(file.absolutePath)
        onDismiss()
    }
}
