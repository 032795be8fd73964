/*
 * Pairs a GIF's URL with the list of tags attached to it.
 */
package com.valvavo.app.ui.chat

data class GifItem(val url: String, val tags: List<String>)
