/*
 * Packages a context and update info as a click callback that passes both to
 * AppUpdateManager.startBrowserUpdate.
 */
package com.valvavo.app.ui.common

import android.content.Context
import com.valvavo.app.data.remote.AppUpdateManager
import com.valvavo.app.data.remote.UpdateInfo

internal class BrowserUpdateAction(
    private val context: Context,
    private val updateInfo: UpdateInfo
) : () -> Unit {
    override fun invoke() = AppUpdateManager.startBrowserUpdate(context, updateInfo)
}
