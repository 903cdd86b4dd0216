/*
 * Pairs a numeric value with a unit string resource and formats it for display.
 */
package com.veldeno.format

import com.veldeno.R
import java.util.Locale

data class ValueUnit(
    private var value: Double,
    private val unitRes: Int,
) {
    fun getUnitRes(): Int = unitRes
    fun getValue(): Float = value.toFloat()
    /** Plain decimal text with this many decimals, e.g. 2.5 GB at 1 gives "2.5". */
    fun toDecimalString(decimals: Int): String = String.format(Locale.US, "%.${decimals}f", value)

    fun format(decimals: Int): String {
        // Only gigabytes and terabytes keep decimals; 2.5 GB at 2 gives "2.50", while an all-zero
        // fraction such as "3.00" is stripped to "3".
        val decs = if (unitRes == R.string.gb || unitRes == R.string.tb) decimals else 0
        val formattedValue = String.format(Locale.US, "%.${decs}f", value)

        return formattedValue.replace(".${"0".repeat(decs)}", "", ignoreCase = false)
    }
}
