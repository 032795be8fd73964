/*
 * Holds one app-wide LRU cache of bitmaps keyed by string, capped at 50 entries.
 */
package com.valvavo.app.ui.common

import android.graphics.Bitmap
import android.util.LruCache

object AvatarBitmapCache {
    val cache = LruCache<String, Bitmap>(50)
}
