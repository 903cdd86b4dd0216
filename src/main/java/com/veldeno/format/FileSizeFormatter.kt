/*
 * Converts a byte count given as text into a ValueUnit scaled to a binary unit, and renders a
 * ValueUnit as styled text. buildSpannableText colors the number, then resizes the suffix, shifts
 * its baseline through BaselineShiftSpan and colors it; for gigabytes no unit suffix is added.
 * Null or non-numeric input counts as zero bytes.
 */
package com.veldeno.format

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import androidx.core.content.ContextCompat
import com.veldeno.R

object FileSizeFormatter {
    @JvmField
    val instance = this

    fun toGigabytes(input: String?): ValueUnit {
        val bytes = input?.toDoubleOrNull() ?: 0.0
        // Always reports gigabytes, so 536870912 bytes gives 0.5 GB.
        return ValueUnit(bytes / 1073741824.0, R.string.gb)
    }

    fun toReadableSize(input: String?): ValueUnit {
        val bytes = input?.toDoubleOrNull() ?: 0.0
        // Each step divides by a power of 1024; 1536 bytes falls in the second branch and gives
        // 1.5 KB.
        return when {
            bytes < Math.pow(2.0, 10.0) -> ValueUnit(bytes, R.string.byte_unit)

            bytes >= Math.pow(2.0, 10.0) && bytes < Math.pow(2.0, 20.0) -> ValueUnit(
                bytes / 1024.0, R.string.kb
            )

            bytes >= Math.pow(2.0, 20.0) && bytes < Math.pow(2.0, 30.0) -> ValueUnit(
                bytes / 1048576.0, R.string.mb
            )

            bytes >= Math.pow(2.0, 30.0) && bytes < Math.pow(2.0, 40.0) -> ValueUnit(
                bytes / 1073741824.0, R.string.gb
            )

            else -> ValueUnit(bytes / 1099511627776.0, R.string.tb)
        }
    }

    fun buildSpannableText(
        valueUnit: ValueUnit,
        context: Context,
        colorRes: Int = R.color.colorPrimary
    ): SpannableString {
        val value = valueUnit.format(2)
        // For gigabytes unitText is empty, so the text holds the number alone.
        val unitText = if (valueUnit.getUnitRes() != R.string.gb) " ${context.getString(valueUnit.getUnitRes())}" else ""

        val spannableText = SpannableString("$value$unitText")

        spannableText.setSpan(
            RelativeSizeSpan(1.0f), 0, value.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableText.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, colorRes)),
            0,
            value.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // This span and the next run from the end of the number to the end of the text, a range
        // that is empty when unitText is empty.
        spannableText.setSpan(
            AbsoluteSizeSpan(16, true),
            value.length,
            spannableText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableText.setSpan(
            BaselineShiftSpan(),
            value.length,
            spannableText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableText.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_Color_C4)),
            value.length,
            value.length + unitText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        return spannableText
    }
}
