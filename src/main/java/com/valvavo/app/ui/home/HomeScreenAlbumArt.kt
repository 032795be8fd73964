/*
 * Draws the image source string held in the shared album-art state, filling its parent and
 * cropping to fit, and redraws whenever that state changes.
 */
package com.valvavo.app.ui.home

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

internal class HomeScreenAlbumArt(private val newMusicStatusAlbumArt: MutableState<String>) {
  @Composable
  operator fun invoke() {
    AsyncImage(
        model = newMusicStatusAlbumArt.value,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )
  }
}
