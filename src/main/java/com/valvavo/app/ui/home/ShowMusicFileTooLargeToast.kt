/*
 * Shows a short toast saying the chosen music file exceeds 3MB.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.widget.Toast

suspend fun showMusicFileTooLargeToast(context: Context) = Toast.makeText(context, "Arquivo de música muito grande (máx 3MB)", Toast.LENGTH_SHORT).show()
