/*
 * Renders the bottom panel for publishing a music status: a row of colour swatches and a caption
 * field with a send button, all reading and writing MutableState objects owned by the caller.
 * Tapping send stops and drops any preview player, builds the music card JSON with musicToJson,
 * and posts it with the caption, colour and profile fields from PreferencesManager. On success it
 * closes the dialog through showCreateMusicStatusDialog and puts the new status at the head of
 * statusesList. If the viewer list is open, it also mirrors that list into activeStatusViewerList.
 * isPostingStatus guards against double sends and drives the spinner.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.StatusDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Stateless apart from the passed-in MutableState holders, so every change made here is visible to
 * the caller. The title, artist, album art and audio values must already be filled in before send
 * is tapped, because they are only read inside the click handler.
 */
@Composable
fun musicStatusCaptionDialog(
    colorOptions: List<String>,
    newMusicStatusBgColor: MutableState<String>,
    newMusicStatusCaption: MutableState<String>,
    scope: CoroutineScope,
    isPostingStatus: MutableState<Boolean>,
    previewPlayer: MutableState<MediaPlayer?>,
    apiService: ApiService,
    prefs: PreferencesManager,
    context: Context,
    newMusicStatusTitle: MutableState<String>,
    newMusicStatusArtist: MutableState<String>,
    newMusicStatusAlbumArt: MutableState<String>,
    newMusicStatusAudioBase64: MutableState<String>,
    showCreateMusicStatusDialog: MutableState<Boolean>,
    statusesList: MutableState<List<StatusDto>>,
    activeStatusViewerList: MutableState<List<StatusDto>?>
) {
    // The swatch row sits above the caption row, and the semi-transparent black background keeps
    // the white text and borders readable over whatever is behind.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.5f))
                .padding(16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // Paleta de cores de fundo para o Status de Música
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.Center) {
            // Each entry of colorOptions must be a string that android.graphics.Color.parseColor
            // accepts, for example "#RRGGBB". An unparseable entry throws during composition. The
            // raw hex string, not the parsed Color, is what gets stored and sent.
            colorOptions.forEach { hex ->
                val col = Color(android.graphics.Color.parseColor(hex))
                // Clicking a swatch stores its hex in newMusicStatusBgColor. The swatch whose hex
                // equals the current value gets the white ring, so at most one ring shows unless
                // colorOptions holds duplicates.
                Box(
                    modifier =
                        Modifier
                            .padding(horizontal = 6.dp)
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(col)
                            .clickable { newMusicStatusBgColor.value = hex }
                            .then(
                                if (newMusicStatusBgColor.value == hex) {
                                    // The ring is drawn after clip and background, so it sits on
                                    // the circle's edge.
                                    Modifier.border(2.5.dp, Color.White, CircleShape)
                                } else {
                                    // A bare Modifier leaves the chain unchanged for swatches that
                                    // are not selected.
                                    Modifier
                                }
                            )
                )
            }
        }

        // Caixa de digitação da legenda + botão de envio à direita
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the field take all width left after the spacer and the button.
            OutlinedTextField(
                value = newMusicStatusCaption.value,
                onValueChange = { newMusicStatusCaption.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Adicionar uma legenda...", color = Color.White.copy(alpha = 0.5f)) },
                singleLine = true,
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color.White,
                        unfocusedBorderColor = Color.White.copy(alpha = 0.5f),
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White
                    )
            )
            // The fixed 12.dp gap keeps the field from touching the button.
            Spacer(modifier = Modifier.width(12.dp))
            FloatingActionButton(
                onClick = onClick@{
                    // A tap while a post is running is ignored. The flag is set before the launch so
                    // the spinner shows at once; the finally block clears it on every outcome.
                    if (isPostingStatus.value) return@onClick
                    isPostingStatus.value = true
                    // Everything after this runs in the caller's scope. The preview is torn down
                    // before the network call, so playback stops even if the post then fails.
                    scope.launch {
                        // Para a reprodução da prévia local ao enviar o Status
                        previewPlayer.value?.stop()
                        // stop() comes before release() because the player may still be playing.
                        // Nulling the state afterwards keeps other code from touching a released
                        // instance.
                        previewPlayer.value?.release()
                        previewPlayer.value = null

                        // Any exception from building the URL, the JSON or the request lands in
                        // the catch below. The finally block then clears isPostingStatus.
                        try {
                            // Obtém a URL do servidor configurada
                            val serverUrl = prefs.serverUrl
                            // A blank album art value yields an empty URL, and an absolute URL is
                            // used as is. Any other value is treated as a server-relative path and
                            // appended to serverUrl with no separator added. For example,
                            // "/art/1.jpg" is simply concatenated, so serverUrl and the path must
                            // supply exactly one slash between them.
                            val fullAlbumArtUrl =
                                if (newMusicStatusAlbumArt.value.isNotBlank()) {
                                    // The "http" prefix check also matches "https" URLs.
                                    if (newMusicStatusAlbumArt.value.startsWith("http")) {
                                        newMusicStatusAlbumArt.value
                                    } else {
                                        "$serverUrl${newMusicStatusAlbumArt.value}"
                                    }
                                } else {
                                    ""
                                }

                            // The colour is sent twice: inside the card JSON and as the top-level
                            // backgroundColor field of the request.
                            val mediaJson =
                                musicToJson(
                                    trackName = newMusicStatusTitle.value,
                                    artistName = newMusicStatusArtist.value,
                                    albumArtUrl = fullAlbumArtUrl,
                                    audioBase64 = newMusicStatusAudioBase64.value,
                                    backgroundColor = newMusicStatusBgColor.value
                                )

                            // Roteia para o endpoint dedicado do servidor do ValvaVo
                            val resp =
                                apiService.createStatus(
                                    mapOf(
                                        "contentType" to "music",
                                        "content" to mediaJson,
                                        "caption" to newMusicStatusCaption.value.trim(),
                                        "backgroundColor" to newMusicStatusBgColor.value,
                                        "avatarUrl" to (prefs.userAvatarUrl ?: ""),
                                        "displayName" to (prefs.currentDisplayName ?: prefs.currentUsername ?: "Usuário")
                                    )
                                )
                            // Only this branch changes the dialog and the lists. A failed response
                            // keeps the dialog open with the user's input intact, so they can
                            // retry.
                            if (resp.isSuccessful) {
                                // The toast and the dialog close happen before the list update,
                                // but all of it runs in the same coroutine step.
                                Toast.makeText(context, "Status Musical publicado com sucesso!", Toast.LENGTH_SHORT).show()
                                showCreateMusicStatusDialog.value = false

                                // Insere o status recém-publicado no topo da lista
                                resp.body()?.let { newStatus ->
                                    statusesList.value =
                                        listOf(newStatus) +
                                        statusesList.value.filter { it.id != newStatus.id }
                                } ?: run {
                                    // Used when the response has no body. A local StatusDto with a
                                    // random UUID is built and prepended without deduplication.
                                    // Its expiry is 86400000 ms, which is 24 hours after
                                    // createdAt. Unlike the request, missing profile values become
                                    // empty strings here rather than falling back to the username
                                    // or "Usuário".
                                    statusesList.value =
                                        listOf(
                                            StatusDto(
                                                id = java.util.UUID.randomUUID().toString(),
                                                userId = prefs.currentUserId.orEmpty(),
                                                displayName = prefs.currentDisplayName.orEmpty(),
                                                username = prefs.currentUsername.orEmpty(),
                                                avatarUrl = prefs.userAvatarUrl,
                                                contentType = "music",
                                                content = mediaJson,
                                                caption =
                                                    if (newMusicStatusCaption.value.isNotBlank()) {
                                                        // The local copy keeps the caption untrimmed, while
                                                        // the request sent the trimmed caption.
                                                        newMusicStatusCaption.value
                                                    } else {
                                                        // A blank caption is stored as null rather than an
                                                        // empty string.
                                                        null
                                                    },
                                                backgroundColor = newMusicStatusBgColor.value,
                                                createdAt = java.time.Instant.now().toString(),
                                                expiresAt = java.time.Instant.now().plusMillis(86400000L).toString()
                                            )
                                        ) + statusesList.value
                                }

                                // Atualiza a lista ativa do visualizador com a lista de status resultante
                                activeStatusViewerList.value?.let { activeStatusViewerList.value = statusesList.value }
                            } else {
                                // The server's error body text, when present, is shown to the user
                                // verbatim. Otherwise the message ends in "null".
                                Toast.makeText(context, "Erro ao publicar: ${resp.errorBody()?.string()}", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            // Only the exception message is logged, not the stack trace.
                            Log.e("HomeScreen", "Erro ao criar status musical: ${e.message}")
                            // Every exception produces this same network-error toast, whatever its
                            // cause.
                            Toast.makeText(context, "Erro de rede ao criar status", Toast.LENGTH_SHORT).show()
                        } finally {
                            // Runs after success, error response or exception, so the button
                            // always becomes tappable again and the icon returns.
                            isPostingStatus.value = false
                        }
                    }
                },
                containerColor = Color(0xFF25D366),
                contentColor = Color.White
            ) {
                // The button content swaps to a progress indicator while posting; clicks meanwhile
                // are ignored by onClick.
                if (isPostingStatus.value) {
                    // Sized at 24.dp to match the icon it replaces, so the button does not change
                    // size while posting.
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                } else {
                    // The contentDescription gives screen readers a label for the send action.
                    Icon(Icons.Default.Send, contentDescription = "Enviar")
                }
            }
        }
    }
}

/** The music card of a music Flash, as the JSON its content carries. */
internal fun musicToJson(trackName: String, artistName: String, albumArtUrl: String, audioBase64: String, backgroundColor: String): String =
    com.google.gson.Gson().toJson(
        mapOf(
            "trackName" to trackName,
            "artistName" to artistName,
            "albumArtUrl" to albumArtUrl,
            "audioBase64" to audioBase64,
            "backgroundColor" to backgroundColor
        )
    )
