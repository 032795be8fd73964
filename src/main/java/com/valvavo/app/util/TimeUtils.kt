package com.valvavo.app.util

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

/**
 * Server times are ISO-8601 strings. A time without a zone is read as UTC, the server's clock.
 */
object TimeUtils {

    /** Epoch millis of the string; the current time when it cannot be read. */
    fun parseIsoTimestamp(iso: String): Long =
        parseIsoTimestampOrNull(iso) ?: System.currentTimeMillis()

    /** Epoch millis of the string (ISO-8601, or digits of epoch millis); null when blank or unreadable. */
    fun parseIsoTimestampOrNull(iso: String?): Long? {
        val text = iso?.trim()
        if (text.isNullOrEmpty()) return null
        if (text.all { it.isDigit() }) return text.toLongOrNull()
        return try {
            Instant.parse(text).toEpochMilli()
        } catch (e: Exception) {
            try {
                OffsetDateTime.parse(text).toInstant().toEpochMilli()
            } catch (e: Exception) {
                try {
                    LocalDateTime.parse(text.replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli()
                } catch (e: Exception) {
                    null
                }
            }
        }
    }
}
