/*
 * Adapts a per-item span function to the grid's index-based span callback by looking up the item
 * before delegating to it.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class EmojiStickerFileSpan2(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int) = span.invoke(scope, items[index])
}
