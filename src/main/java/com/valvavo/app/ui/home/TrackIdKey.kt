package com.valvavo.app.ui.home

import com.valvavo.app.data.remote.MusicTrack

// Stable list key for track items
val trackIdKey: (MusicTrack) -> Any = { it.id }
