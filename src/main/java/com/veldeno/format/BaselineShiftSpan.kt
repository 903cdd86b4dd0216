package com.veldeno.format

import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import kotlin.math.roundToInt

// Raises the text by half of the font's bottom metric
class BaselineShiftSpan : MetricAffectingSpan() {
    override fun updateDrawState(tp: TextPaint?) {
        if (tp != null) {
            // fontMetrics.bottom lies below the baseline, so subtracting half of it lifts the
            // text.
            tp.baselineShift -= (tp.fontMetrics.bottom / 2).roundToInt()
        }
    }

    /**
     * Measured with the same shift as drawn.
     */
    override fun updateMeasureState(tp: TextPaint) {
        tp.baselineShift -= (tp.fontMetrics.bottom / 2).roundToInt()
    }
}
