/*
 * Returns a callback that ignores its string and shows a short fixed toast.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.widget.Toast

internal fun AccessDeniedToast(context: Context): (String) -> Unit = {
    Toast.makeText(context, "Acesso negado", Toast.LENGTH_SHORT).show()
}
