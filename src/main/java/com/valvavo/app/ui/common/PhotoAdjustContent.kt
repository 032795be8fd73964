package com.valvavo.app.ui.common

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Corpo do [PhotoAdjustDialog]: barra com fechar/concluir, a área quadrada de recorte (gestos de
 * zoom e arraste, grade de terços), girar/restaurar e os botões Cancelar/Concluir.
 */
@Composable
internal fun PhotoAdjustContent(
    viewportSize: Dp,
    viewportSizePx: Float,
    onDismiss: () -> Unit,
    sourceBitmap: Bitmap,
    onCropFinished: (Bitmap) -> Unit,
    rotationDegrees: MutableState<Float>,
    scale: MutableState<Float>,
    panOffset: MutableState<Offset>,
) {
    val imageBitmap = remember(sourceBitmap) { sourceBitmap.asImageBitmap() }
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) { ic_close() }
            Text(
                "Ajustar foto",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f).padding(start = 8.dp)
            )
            IconButton(onClick = ApplyCropAction(sourceBitmap, viewportSizePx, onCropFinished, rotationDegrees, scale, panOffset)) { ic_check() }
        }
        Spacer(Modifier.weight(1f))
        Box(
            modifier = Modifier
                .size(viewportSize)
                .clipToBounds()
                .border(1.dp, Color.White.copy(alpha = 0.6f))
                .pointerInput(Unit, PanZoomGestureBlock(viewportSizePx, scale, panOffset))
        ) {
            Image(
                bitmap = imageBitmap,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().graphicsLayer(PhotoGraphicsLayer(scale, panOffset, rotationDegrees))
            )
            Canvas(modifier = Modifier.fillMaxSize(), onDraw = RuleOfThirdsGrid)
        }
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = RotateBy90Action(rotationDegrees), content = btn_rotate)
            OutlinedButton(onClick = ResetAdjustmentsAction(scale, panOffset, rotationDegrees), content = btn_reset)
        }
        Spacer(Modifier.weight(1f))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onDismiss, content = btn_cancel)
            Button(
                onClick = { PhotoCropAction(sourceBitmap, viewportSizePx, onCropFinished, rotationDegrees, scale, panOffset)() },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF25D366), contentColor = Color.White),
                content = btn_done
            )
        }
    }
}
