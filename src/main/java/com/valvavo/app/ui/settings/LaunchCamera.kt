package com.valvavo.app.ui.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

/**
 * Tira uma foto para o avatar: sem a permissão CAMERA pede-a primeiro (a tela chama
 * [startCameraCapture] quando ela é concedida).
 */
internal fun launchCamera(
    context: Context,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    tempCameraFile: MutableState<File?>,
    tempCameraUri: MutableState<Uri?>
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        return
    }
    startCameraCapture(context, takePictureLauncher, tempCameraFile, tempCameraUri)
}

/** A foto vai para um arquivo temporário em cache/camera, entregue à câmera pelo FileProvider do app. */
internal fun startCameraCapture(
    context: Context,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    tempCameraFile: MutableState<File?>,
    tempCameraUri: MutableState<Uri?>
) {
    try {
        val file = File(File(context.cacheDir, "camera").apply { mkdirs() }, "avatar_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        tempCameraFile.value = file
        tempCameraUri.value = uri
        takePictureLauncher.launch(uri)
    } catch (e: Exception) {
        Toast.makeText(context, "Câmera indisponível: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    }
}
