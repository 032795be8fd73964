/*
 * Holds the icons and placeholder text for a camera screen's controls (back, rotate, crop, send,
 * close, gallery and camera switch) as internal composable lambdas. Each icon is a Material vector
 * with a fixed white tint and a Portuguese contentDescription, which screen readers announce.
 * Callers pass these values into composable slot parameters.
 */
package com.valvavo.app.ui.camera

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Voltar",
            tint = Color.White
        )
    }

internal val rotateIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.RotateRight,
            contentDescription = "Girar 90\u00b0",
            tint = Color.White
        )
    }

internal val cropIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Crop,
            contentDescription = "Ajustar / Recortar",
            tint = Color.White
        )
    }

/**
 * Gray 14sp text for a text field's placeholder slot; unlike the icons it is not tinted white.
 */
internal val captionPlaceholder: @Composable () -> Unit = {
        Text("Adicione uma legenda...", color = Color.Gray, fontSize = 14.sp)
    }

/**
 * The AutoMirrored icon flips horizontally in right-to-left layouts, like the back arrow.
 */
internal val sendIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Enviar",
            tint = Color.White
        )
    }

internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Fechar",
            tint = Color.White
        )
    }

internal val galleryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.PhotoLibrary,
            contentDescription = "Galeria",
            tint = Color.White
        )
    }

internal val switchCameraIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Cameraswitch,
            contentDescription = "Trocar câmera",
            tint = Color.White
        )
    }
