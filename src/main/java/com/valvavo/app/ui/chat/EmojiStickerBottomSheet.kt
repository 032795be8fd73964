/*
 * Shows a fixed-height panel below the message input with three tabs: emoji categories, saved
 * stickers, and a GIF catalog filtered by search. The panel keeps its state in remembered values:
 * the selected tab, the emoji category index, the GIF query and the list of sticker files. Picking
 * an image from the gallery starts an IO coroutine that crops and saves it as a PNG in
 * filesDir/stickers. The panel then reloads that list on the main thread, sends the new sticker
 * and closes the sheet. Tapping an emoji, sticker or GIF reaches the caller only through the
 * callbacks passed in.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Turns a picked image into a 512x512 PNG sticker. The caller runs it on Dispatchers.IO, so
 * decoding and writing stay off the main thread. State writes and callbacks go through a child
 * launch on Dispatchers.Main. Any exception is logged and swallowed, so the sheet stays open and
 * no callback fires.
 */
private suspend fun CoroutineScope.saveStickerFromUri(
    context: Context,
    uri: Uri,
    onSendSticker: (String) -> Unit,
    onDismiss: () -> Unit,
    customStickerFiles: MutableState<List<File>>
) {
    try {
        // When the resolver gives no stream, the function returns without touching state or
        // calling the callbacks.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return
        val bitmap = BitmapFactory.decodeStream(inputStream)
        inputStream.close()
        // decodeStream returns null for data it cannot decode as an image, which ends the function
        // silently.
        if (bitmap == null) return

        // Center-crop to a square, then scale to 512x512
        val size = minOf(bitmap.width, bitmap.height)
        // For a 1200x800 image, size is 800, x is 200 and y is 0, so the central 800x800 square is
        // kept.
        val x = (bitmap.width - size) / 2
        val y = (bitmap.height - size) / 2
        val cropped = Bitmap.createBitmap(bitmap, x, y, size, size)
        // Smaller squares are scaled up as well; a 300x300 crop becomes 512x512. The true flag
        // turns on filtering while scaling.
        val sticker = Bitmap.createScaledBitmap(cropped, 512, 512, true)

        val stickersDir = File(context.filesDir, "stickers")
        stickersDir.mkdirs()
        // The name comes from the current time in milliseconds. The list order comes from
        // lastModified, not from the name.
        val stickerFile = File(stickersDir, "sticker_${System.currentTimeMillis()}.png")
        // use closes the stream even if compress throws. PNG is lossless, so the quality value 100
        // has no effect.
        FileOutputStream(stickerFile).use { fos ->
            sticker.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
        }

        // Rereads the whole directory with the same filter and newest-first order as the first
        // load, so the grid matches what is on disk.
        launch(Dispatchers.Main) {
            customStickerFiles.value = stickersDir.listFiles { f -> f.extension == "png" }
                ?.sortedByDescending { it.lastModified() }
                ?.toList() ?: emptyList()
            // The saved file's absolute path goes to the same callback that tapped stickers use.
            onSendSticker(stickerFile.absolutePath)
            onDismiss()
        }
    } catch (e: Exception) {
        Log.e("EmojiStickerSheet", "Erro ao criar figurinha", e)
    }
}

/** Categorias do teclado de emojis: título do chip e os emojis da grade. */
internal val EMOJI_CATEGORIES: List<Pair<String, List<String>>> = listOf(
    "😀 Rostos" to "😀 😃 😄 😁 😆 😅 😂 🤣 😊 😇 🙂 🙃 😉 😌 😍 🥰 😘 😗 😙 😚 😋 😛 😝 😜 🤪 🤨 🧐 🤓 😎 🥳 😏 😒 😞 😔 😟 😕 🙁 😣 😖 😫 😩 🥺 😢 😭 😤 😠 😡 🤯 😳 🥵 🥶 😱 😨 😰 😥 😓 🤗 🤔 🤭 🤫 🤥 😶 😐 😑 😬 🙄 😯 😦 😧 😮 😲 🥱 😴 🤤 😪 😵 🤐 🥴 🤢 🤮 🤧 😷 🤒 🤕".split(" "),
    "👍 Gestos" to "👍 👎 👌 🤌 ✌️ 🤞 🤟 🤘 🤙 👈 👉 👆 👇 ☝️ ✋ 🤚 🖐️ 🖖 👋 👏 🙌 👐 🤲 🤝 🙏 ✍️ 💪 🦾 👀 👁️ 👄 💋 🫶".split(" "),
    "❤️ Corações" to "❤️ 🧡 💛 💚 💙 💜 🖤 🤍 🤎 💔 ❣️ 💕 💞 💓 💗 💖 💘 💝 💟 ♥️ 💯 💢 💥 💫 💦 💨 🔥 ✨ ⭐ 🌟".split(" "),
    "🐶 Natureza" to "🐶 🐱 🐭 🐹 🐰 🦊 🐻 🐼 🐨 🐯 🦁 🐮 🐷 🐸 🐵 🐔 🐧 🐦 🦄 🐝 🦋 🐢 🐍 🐙 🐬 🐳 🌸 🌹 🌻 🌷 🌴 🌵 🍀 🍁 🌈 ☀️ 🌙 ⛅ 🌧️ ❄️".split(" "),
    "🍔 Comida" to "🍎 🍌 🍉 🍇 🍓 🍒 🍍 🥭 🥑 🍅 🌽 🥕 🍞 🧀 🍳 🥓 🍔 🍟 🍕 🌭 🌮 🌯 🍝 🍜 🍣 🍰 🎂 🍫 🍿 🍩 🍪 ☕ 🍵 🥤 🍺 🍻 🍷 🥂".split(" "),
    "⚽ Atividades" to "⚽ 🏀 🏈 ⚾ 🎾 🏐 🏓 🥊 🏆 🥇 🎮 🎲 🎯 🎸 🎹 🎤 🎧 🎬 🎨 🎉 🎊 🎁 🎈 🚗 ✈️ 🚀 🏠 📱 💻 📷 💡 📚 ✏️ 📌 🔒 🔑 ⏰ 💰".split(" "),
)

/** GIFs do painel: imagens que acompanham o app, com as etiquetas que a busca lê. */
private fun gifCatalog(packageName: String): List<GifItem> = listOf(
    "gif_festa" to listOf("festa", "parabéns", "comemorar"),
    "gif_risada" to listOf("risada", "kkk", "engraçado"),
    "gif_amor" to listOf("amor", "coração", "beijo"),
    "gif_tchau" to listOf("tchau", "oi", "olá"),
).map { (name, tags) -> GifItem("android.resource://$packageName/drawable/$name", tags) }

/**
 * Painel de emojis e figurinhas sob a linha de digitação: aba de emojis (chips de categoria e
 * grade), aba de figurinhas (célula "Criar" a partir da galeria e as figurinhas salvas em
 * filesDir/stickers) e aba de GIFs (busca pelas etiquetas; o GIF tocado vai como figurinha).
 * O botão de apagar remove o último caractere do texto.
 */
@Composable
fun EmojiStickerPanel(
    onDismiss: () -> Unit,
    onEmojiSelected: (String) -> Unit,
    onStickerSelected: (String) -> Unit,
    onBackspace: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 0 is Emojis, 1 is Figurinhas and 2 is GIFs; the if/else chain below picks the content by
    // this value.
    val selectedTab = remember { mutableIntStateOf(0) }
    // An index into EMOJI_CATEGORIES. It is remembered at panel level, so the chosen category
    // survives tab switches.
    val selectedCategoryIndex = remember { mutableStateOf(0) }
    val gifSearchQuery = remember { mutableStateOf("") }
    // Built once per panel instance, because the package name does not change while it runs.
    val gifs = remember { gifCatalog(context.packageName) }
    // Read synchronously on first composition. A missing directory makes listFiles return null,
    // which gives an empty list.
    val customStickerFiles = remember {
        mutableStateOf(
            File(context.filesDir, "stickers").listFiles { f -> f.extension == "png" }
                ?.sortedByDescending { it.lastModified() }?.toList() ?: emptyList()
        )
    }
    // GetContent opens the system content picker. A null uri means the user cancelled, and nothing
    // happens.
    val createStickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { saveStickerFromUri(context, uri, onStickerSelected, onDismiss, customStickerFiles) }
    }
    // The height is fixed at 300dp, and each tab's grid fills whatever space is left under the tab
    // row.
    Column(Modifier.fillMaxWidth().height(300.dp).background(MaterialTheme.colorScheme.surface)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TabRow(selectedTabIndex = selectedTab.intValue, modifier = Modifier.weight(1f)) {
                Tab(selected = selectedTab.intValue == 0, onClick = { selectedTab.intValue = 0 }, text = { Text("Emojis") })
                Tab(selected = selectedTab.intValue == 1, onClick = { selectedTab.intValue = 1 }, text = { Text("Figurinhas") })
                Tab(selected = selectedTab.intValue == 2, onClick = { selectedTab.intValue = 2 }, text = { Text("GIFs") })
            }
            // The backspace button sits outside the tab content, so it stays visible on all three
            // tabs.
            IconButton(onClick = onBackspace) { Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = "Apagar") }
        }
        if (selectedTab.intValue == 0) {
            val categoryIndices = EMOJI_CATEGORIES.indices.toList()
            LazyRow(contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(categoryIndices.size) { i -> CategoryItemContent(categoryIndices, EMOJI_CATEGORIES, selectedCategoryIndex)(this, i) }
            }
            // Reads the emoji list for the current chip. This assumes the index stays within
            // EMOJI_CATEGORIES.indices.
            val emojis = EMOJI_CATEGORIES[selectedCategoryIndex.value].second
            // Eight fixed columns, so the 34 gestures fill four full rows and two cells of a
            // fifth.
            LazyVerticalGrid(columns = GridCells.Fixed(8), modifier = Modifier.fillMaxSize()) {
                items(emojis.size) { i -> EmojiItemContent(emojis, onEmojiSelected)(this, i) }
            }
        } else if (selectedTab.intValue == 1) {
            val files = customStickerFiles.value
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The Create cell always comes first, so sticker file i sits at grid position i +
                // 1.
                item { CreateStickerCell(createStickerLauncher)(this) }
                items(files.size) { i -> EmojiStickerFileItem(files, onStickerSelected, onDismiss)(this, i) }
            }
        } else {
            // Trimming makes a query of only spaces show the whole catalog, while the field keeps
            // the raw text.
            val query = gifSearchQuery.value.trim()
            // Matches a case-insensitive substring of any tag. For example, "KK" finds gif_risada
            // through "kkk", and "o" finds all four GIFs.
            val found = gifs.filter { gif -> query.isEmpty() || gif.tags.any { it.contains(query, ignoreCase = true) } }
            OutlinedTextField(
                value = gifSearchQuery.value,
                onValueChange = { gifSearchQuery.value = it },
                placeholder = { Text("Pesquisar GIFs") },
                singleLine = true,
                trailingIcon = {
                    if (gifSearchQuery.value.isNotEmpty()) {
                        IconButton(onClick = EmojiStickerClearQuery(gifSearchQuery)) { Icon(Icons.Default.Close, contentDescription = "Limpar busca") }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)
            )
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each GIF gets a one-column span and is keyed by its url. Keys stay unique as
                // long as catalog names stay distinct.
                items(
                    found.size,
                    key = EmojiStickerGifKey({ (it as GifItem).url }, found),
                    span = EmojiStickerGifSpan({ GridItemSpan(1) }, found),
                    contentType = EmojiStickerGifContentType(EmojiStickerGifNoKey, found)
                ) { i -> EmojiStickerGifItem(found, onStickerSelected, onDismiss)(this, i) }
            }
        }
    }
}
