/*
 * Launches galleryLauncher filtered to any image MIME type; the picked Uri, or null, returns
 * through its callback.
 */
package com.valvavo.app.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickFromGalleryAction(
    private val galleryLauncher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() { galleryLauncher.launch("image/*") }
}
