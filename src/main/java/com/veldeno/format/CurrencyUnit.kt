package com.veldeno.format

import com.veldeno.R

data class CurrencyUnit(
    private var amount: Double,
) {
    // Amounts of 1000 or more are shown divided by 1000 in the larger unit
    private val displayAmount: Double = if (amount < 1000.0) {
        amount
    } else {
        amount / 1000.0
    }

    private val unitRes: Int = if (amount >= 1000.0) {
        R.string.lyd
    } else {
        R.string.dirham
    }

    fun getAmountInThousands(): Double = amount / 1000.0

    /** The amount in the larger unit as plain decimal text, e.g. 2500 at 2 gives "2.50". */
    fun toDecimalString(decimals: Int): String = String.format(java.util.Locale.US, "%.${decimals}f", getAmountInThousands())
    fun getUnitRes(): Int = unitRes
    fun format(decs: Int): String {
        // Truncates rather than rounds: 1234.5678 displays as 1.2345678, and decs 2 keeps "1.23".
        val precision = "^\\d+[.]?\\d{0,$decs}".toRegex()
        val truncated = precision.find(displayAmount.toString())?.value ?: displayAmount.toString()
        // Strips an all-zero fraction, so "5.0" becomes "5".
        return truncated.replace("[.][0]+\$".toRegex(), "")
    }
}
