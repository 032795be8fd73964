/*
 * parseIsoTimestamp is checked to read server times with Z, milliseconds, an offset, no zone or a
 * space separator, treating times without a zone as UTC. parseIsoTimestampOrNull is checked to
 * also accept epoch milliseconds and to give null for null, blank or unreadable text. For
 * unreadable text, parseIsoTimestamp gives a time no earlier than the start of the call.
 */
package com.valvavo.app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeUtilsTest {
    @Test
    fun parsesServerTimesAsUtcAndFallsBackOnGarbage() {
        val noon = 1704110400000L // 2024-01-01T12:00:00Z
        assertEquals(noon, TimeUtils.parseIsoTimestamp("2024-01-01T12:00:00Z"))
        assertEquals(noon + 123, TimeUtils.parseIsoTimestamp("2024-01-01T12:00:00.123Z"))
        // 09:00 at −03:00 is the same instant as 12:00 UTC.
        assertEquals(noon, TimeUtils.parseIsoTimestamp("2024-01-01T09:00:00-03:00"))
        // No zone is read as UTC, not the device's zone, so the result matches the Z form.
        assertEquals(noon, TimeUtils.parseIsoTimestamp("2024-01-01T12:00:00"))
        assertEquals(noon, TimeUtils.parseIsoTimestamp("2024-01-01 12:00:00"))
        assertEquals(noon, TimeUtils.parseIsoTimestampOrNull("1704110400000"))

        assertNull(TimeUtils.parseIsoTimestampOrNull(null))
        assertNull(TimeUtils.parseIsoTimestampOrNull(" "))
        assertNull(TimeUtils.parseIsoTimestampOrNull("ontem"))
        val before = System.currentTimeMillis()
        // Unreadable text falls back to a time at or after `before`, the current time.
        assertTrue(TimeUtils.parseIsoTimestamp("ontem") >= before)
    }
}
