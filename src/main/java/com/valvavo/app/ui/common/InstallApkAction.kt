/*
 * A click callback that installs the APK file of a captured ReadyToInstall state, and invoking it
 * with any other state makes the cast throw ClassCastException.
 */
package com.valvavo.app.ui.common

import android.content.Context
import com.valvavo.app.data.remote.AppUpdateManager
import com.valvavo.app.data.remote.UpdateDownloadState

internal class InstallApkAction(
    private val context: Context,
    private val state: UpdateDownloadState
) : () -> Unit {
    override fun invoke() = AppUpdateManager.installApk(context, (state as UpdateDownloadState.ReadyToInstall).apkFile)
}
