/*
 * Shows the "+" bottom sheet and connects four system pickers to send functions: photos only,
 * videos only, any file type, and audio only. Each result runs on Dispatchers.IO in the scope
 * passed in by the caller. The sheet's visibility lives in showAttachmentSheet, which the caller
 * owns. Each option sets that flag to false before launching its picker, and dismissing the sheet
 * only clears the flag. A cancelled pick returns a null uri, and nothing is sent.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Folha do botão "+": foto, vídeo, documento ou áudio. Os seletores ficam registrados mesmo com a
 * folha fechada, para que o resultado chegue depois que ela some.
 */
@Composable
internal fun ChatAttachmentSheet(
    showAttachmentSheet: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    viewModel: ChatViewModel,
    conversationId: String,
    otherUserId: String
) {
    // The send is launched in the caller's scope, not a scope tied to this composable, so it keeps
    // running after the sheet has left composition.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { sendPickedPhoto(context, uri, viewModel, conversationId, otherUserId) }
    }
    // The video sender also receives the launched coroutine's own scope (the this of
    // scope.launch), which none of the other three senders get.
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { sendPickedVideo(this, context, uri, viewModel, conversationId, otherUserId) }
    }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { sendPickedFile(context, uri, viewModel, conversationId, otherUserId) }
    }
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { sendPickedAudio(context, uri, viewModel, conversationId, otherUserId) }
    }
    // This early return comes after all four launcher registrations. The remembered launchers
    // therefore keep their place in composition whether or not the sheet is visible.
    if (!showAttachmentSheet.value) return
    // Swiping the sheet away or tapping outside only clears the flag; no picker starts.
    ModalBottomSheet(onDismissRequest = { showAttachmentSheet.value = false }) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 32.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // pick turns a launcher call into a click handler that first hides the sheet and then
            // launches. The sheet is already closing when the picker's screen comes up.
            val pick: (() -> Unit) -> () -> Unit = { launch -> { showAttachmentSheet.value = false; launch() } }
            AttachmentOption(Icons.Default.Image, "Foto", pick { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) })
            AttachmentOption(Icons.Default.Videocam, "Vídeo", pick { videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) })
            AttachmentOption(Icons.Default.Description, "Documento", pick { filePicker.launch("*/*") })
            AttachmentOption(Icons.Default.AudioFile, "Áudio", pick { audioPicker.launch("audio/*") })
        }
    }
}

/**
 * One column per attachment option. The label also serves as the icon's content description, and
 * the whole column, including its 8 dp padding, is the click target.
 */
@Composable
private fun AttachmentOption(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable(onClick = onClick).padding(8.dp)) {
        Icon(icon, contentDescription = label, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(36.dp))
        Spacer(Modifier.height(6.dp))
        Text(label, fontSize = 12.sp)
    }
}
