package com.valvavo.app.ui.home

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale

/**
 * Turns an ISO-8601 instant from the server into a short Portuguese label ("agora", "há 5 min",
 * "há 2 h", "ontem" or the date). A string that is not an instant is shown as it is.
 */
internal fun formatRelativeTime(isoTime: String): String {
    val millis = try {
        Instant.parse(isoTime).toEpochMilli()
    } catch (e: Exception) {
        try { OffsetDateTime.parse(isoTime).toInstant().toEpochMilli() } catch (e2: Exception) { return isoTime }
    }
    val diffMin = (System.currentTimeMillis() - millis) / 60_000
    return when {
        diffMin < 1 -> "agora"
        diffMin < 60 -> "há $diffMin min"
        diffMin < 24 * 60 -> "há ${diffMin / 60} h"
        diffMin < 48 * 60 -> "ontem"
        else -> SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(millis))
    }
}

/**
 * Time of a list row: hour and minute for today, "Ontem" for yesterday, otherwise the date.
 */
internal fun formatListTime(millis: Long): String {
    if (millis <= 0L) return ""
    val day = SimpleDateFormat("yyyyMMdd", Locale.US)
    val today = day.format(Date())
    val then = day.format(Date(millis))
    val yesterday = day.format(Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000))
    return when (then) {
        today -> SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(Date(millis))
        yesterday -> "Ontem"
        else -> SimpleDateFormat("dd/MM/yy", Locale("pt", "BR")).format(Date(millis))
    }
}
