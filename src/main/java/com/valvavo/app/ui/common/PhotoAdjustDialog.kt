package com.valvavo.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * White tint assumes a dark backdrop behind this icon; on a light surface it would vanish.
 */
internal val ic_close: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Cancelar",
        tint = Color.White
    )
}

/**
 * The only icon here with a fixed 28dp size and a hard-coded green tint, not the theme colour, so
 * it stands out from the close icon.
 */
internal val ic_check: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Check,
        contentDescription = "Concluir",
        tint = Color(0xFF25D366),
        modifier = Modifier.size(28.dp)
    )
}

/**
 * The icon has a null contentDescription because the Text that follows already names the action
 * for accessibility.
 */
internal val btn_rotate: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.RotateRight,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text("Girar 90°", fontSize = 13.sp)
}

internal val btn_reset: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text("Restaurar", fontSize = 13.sp)
}

/**
 * White text, unlike btn_done, so it relies on the same dark backdrop as ic_close.
 */
internal val btn_cancel: @Composable RowScope.() -> Unit = {
    Text("Cancelar", color = Color.White)
}

internal val btn_done: @Composable RowScope.() -> Unit = {
    Text("Concluir", fontWeight = FontWeight.Bold)
}

/*
 * Shows a full-screen black dialog where a photo is scaled, panned and rotated, and builds its
 * square crop. The dialog owns the three state holders and passes them down, so the gesture,
 * preview and crop code all read the same values. cropAdjustedBitmap then redraws that framing
 * with one matrix.
 */

/**
 * Editor de foto: zoom + pan + rotação. A ação de confirmar recorta o que
 * está dentro da viewport e devolve o bitmap processado.
 */
@Composable
fun PhotoAdjustDialog(
    sourceBitmap: Bitmap,
    onDismiss: () -> Unit,
    onCropFinished: (Bitmap) -> Unit,
) {
    // Estado interno do editor: escala, deslocamento e rotação.
    val scaleHolder = remember { mutableStateOf(1f) }
    val panOffsetHolder = remember { mutableStateOf(Offset.Zero) }
    val rotationDegreesHolder = remember { mutableStateOf(0f) }
    val viewportSize: Dp = 280.dp
    // 280 dp becomes 700 px at density 2.5, and cropAdjustedBitmap uses this value as the
    // viewport's side length.
    val viewportSizePx = with(LocalDensity.current) { viewportSize.toPx() }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Black,
        ) {
            PhotoAdjustContent(
                viewportSize = viewportSize,
                viewportSizePx = viewportSizePx,
                onDismiss = onDismiss,
                sourceBitmap = sourceBitmap,
                onCropFinished = onCropFinished,
                rotationDegrees = rotationDegreesHolder,
                scale = scaleHolder,
                panOffset = panOffsetHolder,
            )
        }
    }
}

/**
 * Rasteriza o crop final em um bitmap quadrado de [targetSizePx] px com
 * tudo (escala, offset, rotação) aplicado numa única passada de matrix.
 */
fun cropAdjustedBitmap(
    source: Bitmap,
    rotation: Float,
    scale: Float,
    panX: Float,
    panY: Float,
    viewportSizePx: Float,
    targetSizePx: Int = 512,
): Bitmap {
    val out = Bitmap.createBitmap(targetSizePx, targetSizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    val matrix = Matrix()
    // Post operations apply in call order, so centering first makes the rotation and scaling pivot
    // on the bitmap's middle.
    matrix.postTranslate(-source.width / 2f, -source.height / 2f)
    matrix.postRotate(rotation)
    val rotMod = ((rotation % 360f) + 360f) % 360f
    // Only exact right-angle turns swap width and height for the fit: -90 becomes 270 here, while
    // 45 keeps the unswapped sizes.
    val needsSwap = rotMod == 90f || rotMod == 270f
    // The smaller ratio fits the whole image: 1000x500 into 700 px gives min(0.7, 1.4) = 0.7, so
    // scale 2 draws it at 1.4.
    val fitScaleBase = minOf(
        viewportSizePx / (if (needsSwap) source.height else source.width),
        viewportSizePx / (if (needsSwap) source.width else source.height),
    )
    val s = fitScaleBase * scale
    matrix.postScale(s, s)
    val centerOffset = viewportSizePx / 2f
    // Puts the image center at the viewport center plus the pan.
    matrix.postTranslate(centerOffset + panX, centerOffset + panY)
    val factor = targetSizePx / viewportSizePx
    // Maps viewport pixels to output pixels, for example by 512/700, and anything outside the
    // viewport falls off the bitmap.
    matrix.postScale(factor, factor)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    canvas.drawBitmap(source, matrix, paint)
    return out
}
