/*
 * Copies each entered text straight into newGroupTitle, replacing the old value without trimming
 * or any check.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.runtime.MutableState

// Updates newGroupTitle with the entered text
internal class NewGroupTitleChangeHandler(
    private val newGroupTitle: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(title: String) {
        newGroupTitle.value = title
    }
}
