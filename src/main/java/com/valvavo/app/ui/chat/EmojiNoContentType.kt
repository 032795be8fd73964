/*
 * Item-based content-type function that ignores its argument and always returns null.
 */
package com.valvavo.app.ui.chat

private object EmojiNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
