package com.valvavo.app.ui.contacts

// LazyColumn item key: the contact's user id
private object ContactUserIdKey : (ContactUiModel) -> Any? {
    /**
     * Keys must be unique in a LazyColumn, so duplicate user ids are not allowed.
     */
    override fun invoke(c: ContactUiModel): Any? = c.userId
}
