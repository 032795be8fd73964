/*
 * Turns a per-track content-type function into an index lookup over a fixed track list.
 */
package com.valvavo.app.ui.home

import com.valvavo.app.data.remote.MusicTrack

class ContentTypeAt(
    val contentType: (MusicTrack) -> Any?,
    val items: List<MusicTrack>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    return contentType.invoke(items[index])
  }
}
