/*
 * Shows the signed-in user's QR code, which encodes "@" plus the username, and scans another
 * person's code through the in-app camera dialog. A captured photo file is decoded to a bitmap on
 * `Dispatchers.Default`, and `readQrCode` pulls out its text. A found text goes to
 * `addContactCoroutine` together with the screen's scope, loading state, database and
 * `onAddedSuccessfully`. `qrCodeBitmap` and `readQrCode` are the ZXing encode and decode pair;
 * both are plain functions with no Compose state.
 */
package com.valvavo.app.ui.contacts

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.ui.camera.CustomCameraDialog
import com.valvavo.app.ui.common.UserAvatarView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * O QR Code do usuário (leva o @username) e a leitura do código de outra pessoa pela câmera do app:
 * o usuário lido vira contato e a conversa com ele é aberta por [onAddedSuccessfully].
 */
@Composable
fun QRCodeScreen(
    onBack: () -> Unit,
    onAddedSuccessfully: (String, String, String) -> Unit,
) {
    val context = LocalContext.current
    // The app singleton is fetched once and remembered. Preferences are read from it again on
    // every recomposition.
    val app = remember { ValvaVoApp.getInstance() }
    val prefs = app.preferencesManager
    val scope = rememberCoroutineScope()
    val showScanner = remember { mutableStateOf(false) }
    val isAdding = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    // A missing username becomes "", so the code then encodes just "@". The display name falls
    // back to the username.
    val username = prefs.currentUsername ?: ""
    val displayName = prefs.currentDisplayName ?: username
    // Keyed on `username`, so the 512-pixel bitmap is encoded again only when the username
    // changes. The encoding runs during composition.
    val myCode = remember(username) { qrCodeBitmap("@$username").asImageBitmap() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("QR Code") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar") } }
            )
        }
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            UserAvatarView(avatarUrl = prefs.userAvatarUrl, displayName = displayName, size = 56.dp, fontSize = 22.sp)
            Text(displayName, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("@$username", color = MaterialTheme.colorScheme.primary, fontSize = 16.sp)
            Image(myCode, contentDescription = "Meu QR Code", modifier = Modifier.size(220.dp))
            Text("Mostre este código para ser adicionado", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            // `isAdding` is passed to `addContactCoroutine` below. While it is true the button is
            // disabled and reads "Buscando...".
            Button(
                enabled = !isAdding.value,
                modifier = Modifier.fillMaxWidth(),
                onClick = { showScanner.value = true }
            ) { Text(if (isAdding.value) "Buscando..." else "Escanear código") }
        }
    }

    if (showScanner.value) {
        CustomCameraDialog(onDismiss = { showScanner.value = false }, onMediaCaptured = { file, _, _, _ ->
            scope.launch {
                // Both a file that `BitmapFactory` cannot decode (it returns null) and an image
                // with no readable code end up as null, so both lead to the same toast.
                val code = withContext(Dispatchers.Default) { file.inputStream().use { BitmapFactory.decodeStream(it) }?.let { readQrCode(it) } }
                if (code == null) {
                    Toast.makeText(context, "Nenhum QR Code encontrado na imagem", Toast.LENGTH_SHORT).show()
                } else {
                    // The scanned text is wrapped in a new state object. The other fresh
                    // `mutableStateOf` values stand in for arguments this screen keeps no state
                    // for; `scope`, `isLoading` and the database are the screen's own.
                    addContactCoroutine(app.apiService, context, isAdding, mutableStateOf(code), mutableStateOf(false), scope,
                        isLoading, app.database, mutableStateOf(emptyList()), onAddedSuccessfully)
                }
            }
        })
    }
}

/** O QR Code de [text], em preto sobre branco, com [size] pixels de lado. */
fun qrCodeBitmap(text: String, size: Int = 512): Bitmap {
    // ZXing returns a size-by-size bit matrix. Index `it` maps to x = `it % size` and y = `it /
    // size`, the row-major order `Bitmap.createBitmap` expects. With size 512, index 513 is x = 1,
    // y = 1.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
    // `ARGB_8888` uses 4 bytes per pixel, so the default size takes 512 × 512 × 4 = 1,048,576
    // bytes.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

/** O texto do QR Code da imagem; null quando ela não tem um. */
internal fun readQrCode(image: Bitmap): String? {
    // Copies every pixel into one ARGB int array with a stride equal to the width, the layout
    // `RGBLuminanceSource` reads.
    val pixels = IntArray(image.width * image.height)
    image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
    val source = RGBLuminanceSource(image.width, image.height, pixels)
    return try {
        // `HybridBinarizer` turns luminance into black and white, and `TRY_HARDER` makes the
        // reader search more thoroughly. Any exception becomes null, so callers cannot tell an
        // image with no code from one whose code failed to decode.
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
    } catch (e: Exception) {
        null
    }
}
