/*
 * Describes a wallpaper choice with its category and a Compose preview color.
 */
package com.valvavo.app.ui.chat

import androidx.compose.ui.graphics.Color

data class WallpaperPreset(val id: String, val name: String, val category: String, val previewColor: Color, val description: String)
