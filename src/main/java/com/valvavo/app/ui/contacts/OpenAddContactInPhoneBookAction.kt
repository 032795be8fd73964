/*
 * Click handler that calls ContactSyncHelper.openAddContactInPhoneBook with the stored Context
 * each time it runs.
 */
package com.valvavo.app.ui.contacts

import android.content.Context

import com.valvavo.app.sync.ContactSyncHelper

internal class OpenAddContactInPhoneBookAction(
    private val context: Context,
) : Function0<Unit> {
  public override operator fun invoke() {
    ContactSyncHelper.openAddContactInPhoneBook(context)
  }
}
