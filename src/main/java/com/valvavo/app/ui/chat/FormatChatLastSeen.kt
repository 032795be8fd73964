/*
 * Turns a last-seen timestamp into the status line for an offline contact; null or non-positive
 * values give "Offline".
 */
package com.valvavo.app.ui.chat

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Linha de status do contato offline: "visto por último hoje às 14:05", "ontem às …" ou a data. */
internal fun formatChatLastSeen(lastSeen: Long?): String {
    if (lastSeen == null || lastSeen <= 0L) return "Offline"
    val seen = Calendar.getInstance().apply { timeInMillis = lastSeen }
    val today = Calendar.getInstance()
    val hour = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(lastSeen))
    // Counts days apart at 365 per year plus the day-of-year difference. Seen on day 365 last year
    // with today on day 1 gives 365 + 1 − 365 = 1, which is "ontem". Future times give negative
    // values and fall to the date branch.
    val dayDiff = (today.get(Calendar.YEAR) - seen.get(Calendar.YEAR)) * 365 +
        today.get(Calendar.DAY_OF_YEAR) - seen.get(Calendar.DAY_OF_YEAR)
    return when (dayDiff) {
        0 -> "visto por último hoje às $hour"
        1 -> "visto por último ontem às $hour"
        else -> "visto por último em " + SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(lastSeen)) + " às $hour"
    }
}
