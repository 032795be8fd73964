package com.valvavo.app.ui.navigation

/**
 * Route strings shared by the navigation graph and every caller, so both sides must use these
 * constants.
 */
object Routes {
    const val WELCOME = "welcome"
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val RECOVERY = "recovery"
    const val HOME = "home"
    /**
     * The braced segments are placeholders filled when navigating; callers encode the name
     * (Uri.encode), so a name containing a slash stays one path segment.
     */
    const val CHAT = "chat/{convId}/{userId}/{name}"

    const val QR_CODE = "qr_code"
    const val SEARCH_CONTACT = "search_contact"
    const val SETTINGS = "settings"

    const val ACTIVE_CALL = "active_call"

    const val INCOMING_CALL = "incoming_call"

    const val BACKUP_RESTORE = "backup_restore"

    const val VIRTUAL_NUMBER_AUTH = "virtual_number_auth"
}
