/*
 * Draws a vertical scale of seven ticks along one side, with a marker line and a bubble label that
 * move to a chosen fraction of the height, and max and minimum labels pinned to the top and
 * bottom. setProgress turns a 0..1 fraction into a y pixel through toPixelY, stores it, moves the
 * bubble and invalidates. dispatchDraw then colours the ticks against that stored y. The ticks sit
 * on the right edge, or on the left in RTL.
 */
package com.veldeno.ui.promotions.list.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.veldeno.R
import org.jetbrains.anko.textColor

class MeasuredMeter @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private val tickPaint: Paint = Paint().apply {
        color = Color.WHITE
        strokeWidth = 2f
    }
    private val tickCount = 7

    var filledTickColor: Int = Color.WHITE
        set(value) {
            field = value
            invalidate()
        }

    private val bubbleView = TextView(context).apply {
        background = ContextCompat.getDrawable(context, R.drawable.green_meter_bubble)
        textColor = Color.WHITE
        setPadding(16, 8, 16, 8)
        layoutParams = createLayoutParams()
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    }
    private val maxView = TextView(context).apply {
        setPadding(12, 8, 12, 8)
        layoutParams = createLayoutParams().apply {
            gravity = Gravity.TOP or Gravity.END
        }
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        gravity = Gravity.CENTER
    }
    private val minimumView = TextView(context).apply {
        setPadding(12, 8, 12, 8)
        layoutParams = createLayoutParams().apply {
            gravity = Gravity.BOTTOM or Gravity.END
        }
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    }
    /**
     * The bubble's natural height, measured once in init. toPixelY keeps half of it free at the
     * top and at the bottom, so the centred bubble stays inside the view.
     */
    private var bubbleHeight: Float
    /**
     * Uses the height from layoutParams, not the measured height, so it only gives pixel positions
     * when the layout height is an explicit size. With height 400 and bubble 40, fraction 0.5
     * gives (400 - 40) * 0.5 + 20 = 200, fraction 0 gives 20 and fraction 1 gives 380.
     */
    private fun toPixelY(fraction: Float) = layoutParams.height.toFloat().minus(bubbleHeight).times(fraction) + (bubbleHeight / 2)
    private val isRtl get() = layoutDirection ==  View.LAYOUT_DIRECTION_RTL

    init {
        addView(maxView)
        addView(minimumView)
        addView(bubbleView)
        // Measure specs of 0 are UNSPECIFIED, so the bubble reports its wrap-content height from
        // its padding and text size at construction time.
        measureChild(bubbleView, 0, 0)
        bubbleHeight = bubbleView.measuredHeight.toFloat()
    }


    /**
     * unit must not be empty, because first() throws on an empty string. For value "12" and unit
     * "kg", the text "12 kg" has "kg" (index 3 to 5) shrunk to 70%.
     */
    private fun setStyledText(textView: TextView, value: String, unit: String) {
        val fullText = "$value $unit"
        val spannableString = SpannableString(fullText)
        // Apply RelativeSizeSpan to target the unit
        spannableString.setSpan(
            RelativeSizeSpan(0.7f), // Set size to 70% of the original text size
            fullText.indexOf(unit.first()),
            fullText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textView.text = spannableString
    }

    private fun createLayoutParams() = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * Holds a y pixel, not a fraction, so until setProgress runs the marker sits at y = 1.
     */
    private var progressPosition: Float = 1f

    fun setBubbleText(value: String, unit: String) {
        setStyledText(bubbleView, value, unit)
    }

    fun setMaxText(value: String, unit: String) {
        setStyledText(maxView, value, unit)
    }
    private val progressPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.success)
        strokeWidth = 4f
        style = Paint.Style.STROKE
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Seven ticks give six gaps, so the ticks fall at fractions 0, 1/6 … 1. The first and last
        // are drawn longer and thicker.
        val tickInterval = 1f / (tickCount - 1)

        for (i in 0 until tickCount) {
            val progress = i * tickInterval
            val y = toPixelY(progress)

            val isBoundary = (i == 0 || i == tickCount - 1)
            val tickLength = if (isBoundary) 20f else 10f
            val strokeWidth = if (isBoundary) 4f else 2f

            tickPaint.strokeWidth = strokeWidth
            // Ticks lower on screen than the marker get the filled colour, and the rest are grey.
            tickPaint.color = if (y > progressPosition) filledTickColor else Color.GRAY

            if (isRtl) {
                canvas.drawLine(0f, y, tickLength, y, tickPaint)
            } else {
                canvas.drawLine(width.toFloat() - tickLength, y, width.toFloat(), y, tickPaint)
            }
        }

        if (isRtl) {
            canvas.drawLine(0f, progressPosition, 30f, progressPosition, progressPaint)
        } else {
            canvas.drawLine(width.toFloat() - 30f, progressPosition, width.toFloat(), progressPosition, progressPaint)
        }
        super.dispatchDraw(canvas)
    }


    fun setMinimumText(text: String) {
        minimumView.text = text
        invalidate()
    }

    fun setMinimumTextColor(@ColorInt color: Int) {
        minimumView.textColor = color
    }

    fun setProgress(progress: Float) {
        // Progress should be between 0 and 1
        var adjustedProgress = progress

        if (adjustedProgress > 1f) {
            adjustedProgress = 1f
        } else if (adjustedProgress < 0f) {
            adjustedProgress = 0f
        }
        progressPosition = toPixelY(adjustedProgress)
        // Centres the bubble on the marker. At fraction 0 the offset is 0, so the bubble's top
        // meets the view's top.
        bubbleView.translationY = progressPosition  - (bubbleHeight / 2)
        invalidate()
    }
}
