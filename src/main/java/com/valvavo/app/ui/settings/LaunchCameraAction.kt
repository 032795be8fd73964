/*
 * Camera button handler with no logic of its own: each call passes its context, both launchers and
 * the two temp-state holders unchanged to launchCamera, so any change to the camera flow belongs
 * there.
 */
package com.valvavo.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File

internal class LaunchCameraAction(
    private val context: Context,
    private val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val tempCameraFile: MutableState<File?>,
    private val tempCameraUri: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        launchCamera(context, takePictureLauncher, cameraPermissionLauncher, tempCameraFile, tempCameraUri)
    }
}
