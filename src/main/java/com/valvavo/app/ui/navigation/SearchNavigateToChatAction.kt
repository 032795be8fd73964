package com.valvavo.app.ui.navigation

import android.net.Uri
import androidx.navigation.NavHostController

/**
 * Opens a chat built from three path segments, in the order "chat/{convId}/{userId}/{name}".
 */
class SearchNavigateToChatAction(
    private val navController: NavHostController,
) : (String, String, String) -> Unit {

    override fun invoke(
        convId: String,
        contactId: String,
        contactName: String
    ) {
        // Each value fills one segment, e.g. ("c1", "u2", "Ann") gives "chat/c1/u2/Ann"; the name is
        // encoded, so a "/" or "?" in it stays inside its segment.
        navController.navigate("chat/$convId/$contactId/${Uri.encode(contactName)}")
    }
}
