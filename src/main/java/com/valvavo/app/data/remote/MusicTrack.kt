/*
 * Immutable record of one track; the duration text defaults to "0:30" unless supplied.
 */
package com.valvavo.app.data.remote

data class MusicTrack(
    val id: String,
    val title: String,
    val artist: String,
    val albumArtUrl: String,
    val previewUrl: String,
    val durationFormatted: String = "0:30"
)
