package com.veldeno.ui.promotions.list.views

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

// Custom Span that raises text above the baseline
class BaselineShiftSpan : MetricAffectingSpan() {

    override fun updateDrawState(tp: TextPaint?) {
        // Raise the baseline by half of the font's top metric
        if (tp != null) {
            // fontMetrics.top is negative, so adding half of it moves the drawn text up.
            tp.baselineShift = tp.baselineShift + (tp.fontMetrics.top / 2).toInt()
        }
    }

    /**
     * ascent is negative too, so the measured text is also raised by half of it.
     */
    override fun updateMeasureState(textPaint: TextPaint) {
        // Measure the text with the raised baseline
        textPaint.baselineShift = textPaint.baselineShift + (textPaint.ascent() / 2).toInt()
    }
}
