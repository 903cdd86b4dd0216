package com.veldeno.format

import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

object TimeUtils {
    @JvmField
    val instance = this

    /** Peak time is any time outside the off-peak window. */
    fun isOnPeak(offPeakStart: String?, offPeakEnd: String?) = !isWithinRange(offPeakStart, offPeakEnd)

    fun isWithinRange(start: String?, end: String?): Boolean {
        val now = LocalDateTime.now()

        val startTime = parseTime(start)
        val endTime = parseTime(end)

        val startTimeSimple = startTime.atDate(now.toLocalDate())
        // A start time after the end time means the range ends on the next day
        val endTimeSimple = if (startTime.isAfter(endTime)) {
            endTime.atDate(now.toLocalDate()).plusDays(1)
        } else {
            endTime.atDate(now.toLocalDate())
        }

        // Both bounds are exclusive: at exactly the start or end time this returns false.
        return now.isAfter(startTimeSimple) && now.isBefore(endTimeSimple)
    }

    fun parseTime(input: String?): LocalTime {
        return try {
            // Expects ISO times like "10:15" or "10:15:30"; null or anything else becomes
            // midnight.
            LocalTime.parse(input)
        } catch (_: Exception) {
            LocalTime.MIDNIGHT
        }
    }

    fun formatTimeString(input: String?): String {
        val time = parseTime(input)

        return formatShortTime(time)
    }

    fun formatShortTime(time: LocalTime): String {
        // Uses the device locale, so the result may be 12- or 24-hour.
        val formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)

        return time.format(formatter)
    }
}
