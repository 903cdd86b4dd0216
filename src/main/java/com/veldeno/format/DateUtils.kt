/*
 * Parses timestamps in the fixed pattern yyyy-MM-dd HH:mm:ss and turns them into display text, a
 * relative amount paired with a unit string resource, or a day-hour-minute countdown, each
 * measured against the device's current local time. Failures are absorbed rather than thrown:
 * formatting returns an empty string, relative time returns zero hours, and parseDateTime falls
 * back to LocalDateTime.MIN.
 */
package com.veldeno.format

import android.util.Log
import com.veldeno.R
import org.threeten.bp.DayOfWeek
import org.threeten.bp.Duration
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit
import java.util.Locale

object DateUtils {
    @JvmField
    val instance = this

    /**
     * The output formatter uses the US locale, so month and day names are rendered in English
     * whatever the device locale.
     */
    fun formatDate(input: String?, newDateFormat: String = "dd/MM/yyyy HH:mm"): String {
        return try {
            val originalFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            val localDateTime = LocalDateTime.parse(input, originalFormat)
            val newFormat = DateTimeFormatter.ofPattern(newDateFormat, Locale.US)

            newFormat.format(localDateTime)
        } catch (e: Exception) {
            Log.e("error", e.toString())
            ""
        }
    }

    fun getDayOfWeek(): DayOfWeek {
        return LocalDateTime.now().dayOfWeek
    }

    fun getRelativeTime(inputDate: String?): RelativeTime {
        return try {
            val currentDate = LocalDateTime.now()
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            val parsedDate = LocalDateTime.parse(inputDate, formatter)
            // The duration runs from now to the parsed date, so past dates give negative values,
            // which always fall into the minutes branch below.
            val difference = Duration.between(currentDate, parsedDate)

            val longValueAndUnit = when {
                difference.toMinutes() < 60 -> RelativeTime(difference.toMinutes(), R.string.minutes_lc)
                difference.toHours() < 24 -> RelativeTime(
                    difference.toHours(), R.string.hours_lc
                )

                else -> RelativeTime(
                    difference.toDays(), R.string.days_lc
                )
            }

            longValueAndUnit
        } catch (e: Exception) {
            RelativeTime(0, R.string.hours_lc)
        }
    }

    fun getTimeDifference(dateString: String): CountDown {
        val now = LocalDateTime.now()

        val endDateTime = parseDateTime(dateString)

        val diffInDays = ChronoUnit.DAYS.between(now, endDateTime)

        val diffInHours = ChronoUnit.HOURS.between(now, endDateTime)
        val diffInMinutes = ChronoUnit.MINUTES.between(now, endDateTime)

        val days = String.format(Locale.US, "%02d", diffInDays)
        // Hours and minutes are remainders after whole days and hours: a target 50 hours 5 minutes
        // ahead gives 02, 02, 05.
        val hours = String.format(Locale.US, "%02d", diffInHours - diffInDays * 24)
        val minutes = String.format(Locale.US, "%02d", diffInMinutes - diffInHours * 60)

        return CountDown(days, hours, minutes)
    }

    /**
     * Used by getTimeDifference; any parse failure, including null input, returns
     * LocalDateTime.MIN instead of throwing.
     */
    fun parseDateTime(dateString: String?): LocalDateTime {
        return try {
            LocalDateTime.parse(dateString, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        } catch (_: Exception) {
            LocalDateTime.MIN
        }
    }
}
