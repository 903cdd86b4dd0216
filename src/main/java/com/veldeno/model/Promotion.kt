/*
 * Models a promotion as parsed by Gson, with snake_case keys mapped through SerializedName, and
 * derives display values from its raw fields on each access instead of storing them. The type
 * string selects balance, quota, off-peak or group handling for amounts, units and icons, and
 * status picks the label and colour. The nested OffPeak and Availability classes check time
 * windows against the current clock through the DateUtils and TimeUtils singletons, so their
 * results depend on when they are called.
 */
package com.veldeno.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.veldeno.R
import com.veldeno.format.CountDown
import com.veldeno.format.DateUtils
import com.veldeno.format.FileSizeFormatter
import com.veldeno.format.TimeUtils
import org.threeten.bp.LocalDateTime

data class Promotion(
    val id: Int,
    val title: String,
    val description: String,
    val availability: Availability,
    val validity: Int,
    val type: String,
    @SerializedName("sms_code")
    val smsCode: String,
    val value: Int,
    val cost: Int,
    val image: String,
    @SerializedName("offpeak")
    val offPeak: OffPeak?,
    val validDate: String,
    val effectDate: String,
    val expireDate: String,
    val amount: String,
    val quota: String,
    val status: String,
    @SerializedName("allowed_actions")
    val allowedActions: AllowedActions
) {
    /**
     * Balance amounts are divided by 1000, so "2500" gives 2.5, and text that does not parse gives
     * 0; every other type goes through the gigabyte conversion.
     */
    val amountFloat: Float
        get() = if (type == BALANCE)
            (amount.toFloatOrNull() ?: 0f) / 1000
        else
            FileSizeFormatter.instance.toGigabytes(amount).getValue()

    /**
     * Only unlimited off-peak promotions use expireDate; expiryCountDown counts down to whichever
     * date this picks.
     */
    val adaptiveExpiryDate: String
        get() = if (type == OFF_PEAK && isUnlimited) expireDate else validDate

    data class OffPeak(
        val days: List<String>,
        @SerializedName("start_time")
        val startTime: String,
        @SerializedName("end_time")
        val endTime: String
    ) {
        fun isAvailableToday(): Boolean {
            val today = DateUtils.instance.getDayOfWeek().name.lowercase()
            // Matches when any entry is a substring of the lowercase day name, so "mon" matches
            // "monday"; an empty days list gives false.
            return days.any { today.contains(it) }
        }

        fun isInUse(): Boolean {
            return isAvailableToday() && TimeUtils.instance.isWithinRange(startTime, endTime)
        }
    }

    data class Availability(
        val from: String,
        val to: String
    ) {
        val countDown: CountDown
            get() = DateUtils.instance.getTimeDifference(from)

        /**
         * The check is strictly after, so at the exact from time this is still false.
         */
        val hasStarted: Boolean
            get() = LocalDateTime.now().isAfter(DateUtils.instance.parseDateTime(from))

        val isExpired: Boolean
            get() = LocalDateTime.now().isAfter(DateUtils.instance.parseDateTime(to))
    }

    val expiryCountDown: CountDown
        get() = DateUtils.instance.getTimeDifference(adaptiveExpiryDate)

    /**
     * Reads only the status text, unlike Availability.isExpired, which compares the clock against
     * to.
     */
    val isExpired: Boolean
        get() = status.equals("expired", ignoreCase = true)

    fun toJson(): Any {
        return Gson().toJson(this)
    }

    val typeDrawableResource: Int
        get() {
            // Group and any unknown type fall through to the wallet icon here, while
            // getPromotionIcon gives group its own icon.
            return if (type == QUOTA)
                R.drawable.quota
            else if(type == OFF_PEAK)
                R.drawable.ic_time_left_2
            else R.drawable.wallet
        }

    val typeUnitResource: Int
        get() {
            return if (type == BALANCE) R.string.lyd
            else R.string.gb
        }

    val typeUnitValueResource: Int
        get() {
            return if (type == BALANCE) R.string.lyd_value
            else R.string.gb_value
        }

    val statusRes: Int
        get() {
            // Any status other than active, ignoring case, shows as expired.
            return if (status.equals("active", true))
                R.string.active else R.string.expired
        }


    val statusColorRes: Int
        get() {
            return if (status.equals("active", true))
                R.color.success else R.color.colorPrimary
        }

    val quotaFloat: Float
        get() = value.toFloat()

    val isUnlimited: Boolean
        get() = value == -1

    companion object {
        const val BALANCE = "balance"
        const val QUOTA = "quota"
        const val OFF_PEAK = "off-peak"
        const val GROUP = "group"
        fun getPromotionIcon(type: String) : Int {
            return when(type) {
                QUOTA -> R.drawable.quota
                OFF_PEAK -> R.drawable.ic_time_left
                GROUP -> R.drawable.ic_group
                else -> R.drawable.wallet
            }
        }
    }
}
