/*
 * Draws a circular avatar, choosing in order an explicit bitmap, an image decoded from a base64
 * data URI, an image loaded by Coil from an http(s), absolute-path or file: source, and last the
 * uppercase first letter of the display name. Decoded data-URI bitmaps go through
 * AvatarBitmapCache, keyed by the whole URI string, so the same URI is decoded at most once while
 * it stays cached.
 */
package com.valvavo.app.ui.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The two colour defaults read the Material theme, so they follow the colour scheme in effect at
 * the call site.
 */
@Composable
fun UserAvatarView(
    avatarBitmap: Bitmap? = null,
    avatarUrl: String? = null,
    displayName: String = "U",
    size: Dp = 48.dp,
    fontSize: TextUnit = 20.sp,
    backgroundColor: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.2f),
    contentColor: Color = MaterialTheme.colorScheme.primary,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    
    // State to hold decoded bitmap asynchronously to avoid blocking the Main thread
    val decodedBitmap = remember(avatarUrl) { 
        // Seeding from the cache lets an already-decoded URI show its image on the first frame
        // instead of showing the initial until the effect runs.
        mutableStateOf<Bitmap?>(
            if (!avatarUrl.isNullOrBlank() && avatarUrl.startsWith("data:image/")) {
                AvatarBitmapCache.cache.get(avatarUrl)
            } else null
        ) 
    }
    
    // Keyed on avatarUrl, so a new URL cancels any decode still running for the old one and starts
    // again.
    LaunchedEffect(avatarUrl) {
        if (!avatarUrl.isNullOrBlank() && avatarUrl.startsWith("data:image/")) {
            val cached = AvatarBitmapCache.cache.get(avatarUrl)
            if (cached != null) {
                decodedBitmap.value = cached
            } else {
                // Decode off the main thread
                withContext(Dispatchers.IO) {
                    try {
                        // Keeps only the payload after the first comma, e.g.
                        // "data:image/png;base64,AAAA" gives "AAAA"; a string with no comma is
                        // decoded whole.
                        val base64Data = if (avatarUrl.contains(",")) avatarUrl.substringAfter(",") else avatarUrl
                        val bytes = Base64.decode(base64Data, Base64.DEFAULT)
                        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        // decodeByteArray returns null for bytes it cannot read as an image; then
                        // nothing is cached and the state keeps its null seed, so the initial is
                        // shown.
                        if (bmp != null) {
                            AvatarBitmapCache.cache.put(avatarUrl, bmp)
                            // The state is written back on the main dispatcher once the IO work is
                            // done.
                            withContext(Dispatchers.Main) {
                                decodedBitmap.value = bmp
                            }
                        }
                    } catch (e: Exception) {
                        // ignore error, fall through to initials
                        decodedBitmap.value = null
                    }
                }
            }
        } else {
            // Clears any image left from an earlier data URI when the URL is now empty or of
            // another kind.
            decodedBitmap.value = null
        }
    }
    
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(backgroundColor),
        contentAlignment = Alignment.Center
    ) {
        when {
            // A bitmap passed in by the caller takes precedence over anything derived from
            // avatarUrl.
            avatarBitmap != null -> {
                Image(
                    bitmap = avatarBitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
            decodedBitmap.value != null -> {
                Image(
                    bitmap = decodedBitmap.value!!.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
            // Data URIs never match these prefixes, so while one is still decoding the initial is
            // shown; URLs with any other scheme also end up showing the initial.
            !avatarUrl.isNullOrBlank() && (avatarUrl.startsWith("http://") || avatarUrl.startsWith("https://") || avatarUrl.startsWith("/") || avatarUrl.startsWith("file:")) -> {
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
            else -> {
                // The name is trimmed first, so "  ana" gives "A"; a blank name gives "" and then
                // the "U" fallback.
                val initial = displayName.trim().take(1).uppercase()
                Text(
                    text = initial.ifEmpty { "U" },
                    color = contentColor,
                    fontSize = fontSize,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
