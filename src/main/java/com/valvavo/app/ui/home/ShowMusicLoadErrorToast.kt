/*
 * Shows a short toast saying the music file failed to load.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.widget.Toast

suspend fun showMusicLoadErrorToast(context: Context) = Toast.makeText(context, "Erro ao carregar arquivo de música", Toast.LENGTH_SHORT).show()
