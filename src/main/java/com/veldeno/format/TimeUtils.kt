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

        // A range that crosses midnight and has not yet ended today began yesterday
        val day = if (startTime.isAfter(endTime) && now.toLocalTime().isBefore(endTime)) {
            now.toLocalDate().minusDays(1)
        } else {
            now.toLocalDate()
        }
        val startTimeSimple = startTime.atDate(day)
        // A start time after the end time means the range ends on the next day
        val endTimeSimple = if (startTime.isAfter(endTime)) {
            endTime.atDate(day).plusDays(1)
        } else {
            endTime.atDate(day)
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
