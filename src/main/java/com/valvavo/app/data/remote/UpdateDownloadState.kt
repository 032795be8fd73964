/*
 * Closed set of update-download states, so a `when` over it must cover all four.
 */
package com.valvavo.app.data.remote

import java.io.File

sealed class UpdateDownloadState {
    object Idle : UpdateDownloadState()
    data class Downloading(
        val progress: Float,
        val downloadedBytes: Long,
        val totalBytes: Long
    ) : UpdateDownloadState()
    /**
     * Carries the finished APK file for installation.
     */
    data class ReadyToInstall(val apkFile: File) : UpdateDownloadState()
    data class Error(val message: String) : UpdateDownloadState()
}
