/*
 * Content-type function that gives every contact the same null type.
 */
package com.valvavo.app.ui.contacts

private object NullContentType : (ContactUiModel) -> String? {
    override fun invoke(contact: ContactUiModel): String? = null
}
