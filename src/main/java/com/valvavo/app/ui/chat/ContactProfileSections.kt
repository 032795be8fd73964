/*
 * Renders the parts of a contact or group profile screen as Compose pieces that the screen places
 * in order. These are a note card with a copyable handle, a tabbed card of exchanged photos,
 * videos, audio and documents, a security block with a lock switch, and the closing danger
 * actions. None of them owns state: the tab index, dialog flags and lock status come in as
 * MutableState or plain values from the caller, and taps only flip those flags or call the passed
 * lambdas. ProfileRow draws the icon-and-title rows, and profileDate formats the dates under audio
 * and document entries.
 */
package com.valvavo.app.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.media.AudioPlayerHelper
import com.valvavo.app.ui.theme.DangerRed
import com.valvavo.app.util.MediaFileManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Gives day/month/four-digit-year with slashes, in the pt-BR locale and the device's default time
 * zone. A new SimpleDateFormat is built on each call, so no formatter instance is shared between
 * callers.
 */
private fun profileDate(millis: Long): String = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(millis))

/** Cartão "Recado" com o identificador; tocar no identificador copia-o. */
@Composable
internal fun ContactProfileBio(bioText: String, context: Context, displayHandle: String) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("Recado", fontSize = 13.sp, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.size(4.dp))
            // isBlank, not isEmpty, picks both the placeholder text and its muted color, so a note
            // made only of spaces is treated as no note.
            Text(bioText.ifBlank { "Sem recado" }, fontSize = 15.sp, color = if (bioText.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface)
            // With a blank handle neither the divider nor the copy row is drawn, so the card ends
            // right after the note.
            if (displayHandle.isNotBlank()) {
                HorizontalDivider(Modifier.padding(vertical = 12.dp))
                // The whole row is the tap target, and the clip holds the handle exactly as shown.
                // Because of the safe cast, a missing clipboard service just skips the copy.
                Row(
                    Modifier.fillMaxWidth().clickable {
                        (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.setPrimaryClip(ClipData.newPlainText("ValvaVo", displayHandle))
                        // The toast is shown whether or not the clip was set.
                        Toast.makeText(context, "Copiado", Toast.LENGTH_SHORT).show()
                    },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) takes the leftover width, so the copy icon sits at the end of the
                    // row.
                    Text(displayHandle, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Icon(Icons.Default.ContentCopy, contentDescription = "Copiar", tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}

/** Mídia, áudios e documentos trocados na conversa, em abas. */
@Composable
internal fun ContactProfileMedia(
    mediaMessages: List<MessageEntity>,
    audioPlayerHelper: AudioPlayerHelper,
    audioMessages: List<MessageEntity>,
    docMessages: List<MessageEntity>,
    totalMediaCount: Int,
    selectedMediaTab: MutableIntState,
    onViewMedia: (String) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        // The header count is the totalMediaCount argument as given. It is not summed from the
        // three lists here, so it need not match the tab counts.
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Mídia, áudios e docs", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text("$totalMediaCount", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The selected index lives in the caller's MutableIntState, so it survives recomposition;
        // a tab tap just writes its index into it.
        TabRow(selectedTabIndex = selectedMediaTab.intValue, containerColor = MaterialTheme.colorScheme.surface) {
            // Each tab shows its label with the size of its list, for example three audio messages
            // give "Áudios (3)". The position in this list is the index that the when below
            // switches on.
            listOf("Mídia" to mediaMessages.size, "Áudios" to audioMessages.size, "Docs" to docMessages.size).forEachIndexed { i, (label, n) ->
                Tab(selected = selectedMediaTab.intValue == i, onClick = { selectedMediaTab.intValue = i }, text = { Text("$label ($n)") })
            }
        }
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            // 0 shows photos and videos and 1 shows audio; any other value, including 2, shows
            // documents.
            when (selectedMediaTab.intValue) {
                0 -> if (mediaMessages.isEmpty()) EmptyMediaText("Nenhuma foto ou vídeo") else LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tiles are keyed by message id, which keeps their identity across list
                    // changes. LazyRow requires unique keys, so two messages with the same id
                    // would fail at runtime.
                    items(mediaMessages, key = { it.id }) { msg ->
                        Box(
                            Modifier.size(96.dp).clip(RoundedCornerShape(10.dp)).background(Color.Black).clickable { onViewMedia(msg.content) },
                            contentAlignment = Alignment.Center
                        ) {
                            // Videos get no thumbnail, only a play icon on the black tile. Tapping
                            // either kind passes msg.content to onViewMedia.
                            if (msg.messageType == "video") {
                                Icon(Icons.Default.PlayCircle, contentDescription = "Vídeo", tint = Color.White, modifier = Modifier.size(36.dp))
                            } else {
                                // Coil loads the local file when MediaFileManager resolves one for
                                // the content; otherwise the model is the content string itself.
                                // Crop fills the square tile.
                                AsyncImage(
                                    model = MediaFileManager.getLocalFile(msg.content) ?: msg.content,
                                    contentDescription = "Foto",
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.size(96.dp)
                                )
                            }
                        }
                    }
                }
                1 -> if (audioMessages.isEmpty()) EmptyMediaText("Nenhum áudio") else {
                    // The three flows are collected once for the whole tab and shared by every
                    // row, so a change in playback updates all rows together.
                    val playingId = audioPlayerHelper.playingMessageId.collectAsState()
                    val isPlaying = audioPlayerHelper.isPlaying.collectAsState()
                    val progress = audioPlayerHelper.progress.collectAsState()
                    // current is true only for the message the helper holds while it is actually
                    // playing. A paused message keeps its id in playingId but does not count as
                    // current.
                    audioMessages.forEach { msg ->
                        val current = playingId.value == msg.id && isPlaying.value
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Tapping the playing message pauses it. Any other message, including
                            // a paused one, calls playAudio with its id and content.
                            IconButton(onClick = { if (current) audioPlayerHelper.pause() else audioPlayerHelper.playAudio(msg.id, msg.content) }) {
                                Icon(if (current) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = if (current) "Pausar" else "Tocar")
                            }
                            Column(Modifier.weight(1f)) {
                                Text(if (msg.isSent) "Áudio enviado" else "Áudio recebido", fontSize = 14.sp)
                                // The bar depends on playingId alone, so a paused message keeps
                                // its progress bar instead of the date while its icon goes back to
                                // play.
                                if (playingId.value == msg.id) LinearProgressIndicator(progress = { progress.value }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
                                else Text(profileDate(msg.createdAt), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
                else -> if (docMessages.isEmpty()) EmptyMediaText("Nenhum documento") else docMessages.forEach { msg ->
                    // iv = "nome|tamanho|legenda"
                    val parts = msg.iv?.split("|").orEmpty()
                    // A missing or non-numeric size field gives 0, and 0 hides the size part of
                    // the line below.
                    val size = parts.getOrNull(1)?.toLongOrNull() ?: 0L
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Description, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // The first iv field names the file when it is not blank. A null iv
                            // gives an empty list and an empty iv gives one blank field; both fall
                            // back to the last path segment of the content.
                            Text(parts.firstOrNull()?.takeIf { it.isNotBlank() } ?: File(msg.content).name, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Size is shown in KB with one decimal and the pt-BR comma before the
                            // date: 2048 bytes give "2,0 KB · ".
                            Text(
                                (if (size > 0) "%.1f KB · ".format(Locale("pt", "BR"), size / 1024.0) else "") + profileDate(msg.createdAt),
                                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Muted full-width line that each of the three tabs uses when its list is empty.
 */
@Composable
private fun EmptyMediaText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp))
}

/** Conteúdo do cartão de segurança: detalhes da criptografia e bloqueio da conversa por digital. */
internal class ContactProfileSecurityCardContent(
    private val showSecurityDialog: MutableState<Boolean>,
    private val isLocked: Boolean,
    private val onToggleLock: (Boolean) -> Unit
) {
    /**
     * The operator lets the caller invoke an instance like a composable function from inside a
     * Column. It emits the encryption row, a divider and the lock row, in that order.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The tap handler is a SetShowSecurityDialogAction built on showSecurityDialog, handed to
        // ProfileRow as its click lambda.
        ProfileRow(Icons.Default.Lock, "Criptografia", "Toque para ver a conexão e a chave pública", MaterialTheme.colorScheme.primary, SetShowSecurityDialogAction(showSecurityDialog))
        HorizontalDivider(Modifier.padding(horizontal = 16.dp))
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Fingerprint, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text("Bloquear conversa", fontSize = 15.sp)
                Text("Pedir a digital para abrir esta conversa", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The switch only displays isLocked. A flip sends the requested value through
            // LockToggleForwarder to onToggleLock, and the switch moves only when the caller
            // passes a new isLocked.
            Switch(checked = isLocked, onCheckedChange = LockToggleForwarder(onToggleLock))
        }
    }
}

/** Botões do fim do perfil: limpar conversa, sair do grupo ou bloquear o contato. */
@Composable
internal fun ContactProfileActionButtons(
    isGroup: Boolean,
    showClearConfirmDialog: MutableState<Boolean>,
    showLeaveGroupConfirm: MutableState<Boolean>,
    showBlockConfirmDialog: MutableState<Boolean>,
    displayTitle: String,
    isContactBlocked: MutableState<Boolean>
) {
    // Every conversation gets the clear row; the row after the divider depends on isGroup.
    ProfileRow(Icons.Default.Delete, "Limpar conversa", null, DangerRed, ShowClearConfirmAction(showClearConfirmDialog))
    HorizontalDivider(Modifier.padding(horizontal = 16.dp))
    if (isGroup) {
        ProfileRow(Icons.AutoMirrored.Filled.ExitToApp, "Sair do grupo", null, DangerRed, ShowLeaveGroupConfirmAction(showLeaveGroupConfirm))
    } else {
        // The label reads isContactBlocked at composition and gives "Desbloquear " or "Bloquear "
        // followed by displayTitle. Both cases open the same confirm flag.
        ProfileRow(Icons.Default.Block, (if (isContactBlocked.value) "Desbloquear " else "Bloquear ") + displayTitle, null, DangerRed, ShowBlockConfirmAction(showBlockConfirmDialog))
    }
}

@Composable
private fun ProfileRow(icon: ImageVector, title: String, subtitle: String?, tint: Color, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area also reacts to taps.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = tint)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            // The title turns red only when the tint equals DangerRed. Any other tint colors only
            // the icon.
            Text(title, fontSize = 15.sp, color = if (tint == DangerRed) DangerRed else MaterialTheme.colorScheme.onSurface)
            // A null subtitle leaves a single-line row.
            if (subtitle != null) Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
