package com.valvavo.app.ui.home

// Default content type for list items: none.
object MusicPickerNullContentType :
    (Any?) -> Nothing? {
    /**
     * Returning null puts every item under the same content type.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
