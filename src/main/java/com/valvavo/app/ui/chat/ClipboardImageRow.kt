/*
 * Shows a compact banner offering an image found on the clipboard, with a 36dp thumbnail, a
 * two-line prompt, a paste button and a close button. The shared clipboardImageUri state is both
 * the input and the only thing the row changes: both buttons set it to null. The paste button
 * first reads the current URI, then passes it with the scope, context, view model and conversation
 * ids to handlePastedImage, which does the sending.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

@Composable
fun ClipboardImageRow(
    clipboardImageUri: MutableState<Uri?>,
    scope: CoroutineScope,
    context: Context,
    viewModel: ChatViewModel,
    conversationId: String,
    otherUserId: String
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(
            modifier = Modifier.size(36.dp),
            shape = RoundedCornerShape(8.dp)
        ) {
            // The trailing () calls the composable that ChatClipboardImageContent returns for this
            // state, drawing the thumbnail inside the rounded 36dp surface.
            ChatClipboardImageContent(clipboardImageUri)()
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives this column all leftover width in the row, which keeps the paste and
        // close buttons pushed to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Imagem na Área de Transferência", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("Toque em Colar para enviar na conversa", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp)
        }
        // The URI is copied to a local before the state is cleared, so the banner disappears at
        // once. If the state was already null, nothing is pasted.
        Button(
            onClick = {
                val uri = clipboardImageUri.value
                clipboardImageUri.value = null
                if (uri != null) handlePastedImage(scope, context, viewModel, conversationId, otherUserId, uri)
            },
            modifier = Modifier.height(32.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
        ) { Text("Colar", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
        // Closing only clears the state, so nothing is sent.
        IconButton(onClick = { clipboardImageUri.value = null }, modifier = Modifier.size(26.dp).padding(start = 4.dp)) {
            Icon(Icons.Default.Close, tint = Color.DarkGray, contentDescription = null, modifier = Modifier.size(14.dp))
        }
    }
}
