package com.valvavo.app.ui.contacts

/** Default content type selector — every item gets a null content type. */
internal val NullContentTypeSelector = { _: Any? -> null }
