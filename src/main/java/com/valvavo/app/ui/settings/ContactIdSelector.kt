/*
 * Returns a contact's id, typed as Any, from a singleton function object.
 */
package com.valvavo.app.ui.settings

object ContactIdSelector : (ManageContactUiItem) -> Any {
    override fun invoke(contact: ManageContactUiItem): Any {
        return contact.id
    }
}
