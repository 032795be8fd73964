package com.valvavo.app.ui.home

// Default content type for lazy list items: none.
private object NullContentType : Function1<Any?, Nothing?> {
    /**
     * Every item gets the same null content type, so all items share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
