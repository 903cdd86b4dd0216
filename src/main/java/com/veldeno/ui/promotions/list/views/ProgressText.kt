/*
 * Draws a rounded horizontal bar whose filled part follows progress, with the part past
 * maxProgress shaded the same way. A max label sits above the bar and a current label below it,
 * and a large time text is centred over the bar. The setters store values and invalidate, and all
 * drawing happens in dispatchDraw, mirrored in RTL.
 */
package com.veldeno.ui.promotions.list.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.veldeno.R
import org.jetbrains.anko.horizontalPadding

class ProgressText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    private val timeView = TextView(context).apply {
        textAlignment = TextView.TEXT_ALIGNMENT_CENTER
        gravity = Gravity.CENTER
        val layoutParam = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        typeface = ResourcesCompat.getFont(context, R.font.montserrat_bold)
        layoutParams = layoutParam
        horizontalPadding = context.resources.getDimension(R.dimen.progress_text_label_txt_size).toInt()
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
    }

    init {
        addView(timeView)
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#D2EAFC")
    }

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#D2EAFC")
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#F7F7F7")
    }

    private val warnPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.light_warn)
        alpha = 40
    }

    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = context.resources.getDimension(R.dimen.progress_text_label_txt_size)
        textAlign = Paint.Align.CENTER
    }

    var progress: Float = 0f
        set(value) {
            field = value
            // Values above maxProgress are replaced by maxProgress in both directions, as the RTL
            // clip already measures from the right edge. With a max of 0.8, both store 0.8.
            if (value > maxProgress) {
                field = maxProgress
            }
            invalidate()
        }
    var maxProgress: Float = 1f
        set(value) {
            field = value
            maxFraction = if (isRtl) (1 - value) else value
            invalidate()
        }
    private var maxFraction: Float = 1f
    var currentProgressText: String = ""
        set(value) {
            field = value
            invalidate()
        }
    var maxProgressText: String = ""
        set(value) {
            field = value
            invalidate()
        }
    private val cornerRadius = 32f
    /**
     * Returns the tight pixel bounds of the glyphs, so the height covers only the drawn ink.
     */
    private fun measureText(text: String, textPaint: TextPaint): Rect {
        val textBounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, textBounds)
        return textBounds
    }

    /**
     * Everything other than digits and colons counts as the unit. Its span runs from the first
     * occurrence of the unit's first character to the end. "5 min" gives the unit " min", spanning
     * from index 1, while "12:30" leaves nothing and stays unstyled.
     */
    private fun buildSpannedText(text: String): SpannableString {
        val unit = text.replace(Regex("[0-9]|:"), "")
        return if(unit.isNotBlank()) {
            SpannableString(text).apply {
                setSpan(RelativeSizeSpan(.4f), text.indexOf(unit.first()), text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(BaselineShiftSpan(), text.indexOf(unit.first()), text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        } else {
            SpannableString(text)
        }
    }

    fun setText(timeText: String) {
        timeView.text = buildSpannedText(timeText)
    }

    private val isRtl get() = layoutDirection ==  View.LAYOUT_DIRECTION_RTL
    override fun dispatchDraw(canvas: Canvas) {
        // Measured on the fixed string "00:00", so the bar's inset does not change with the label
        // contents.
        val measuredTextValue = measureText("00:00", textPaint)
        // Draw round rect background
        val rect = RectF(0f, measuredTextValue.height().toFloat() + 12f, width.toFloat(), height - (measuredTextValue.height().toFloat() + 12f))
        // The bar is inset at the top and bottom by the reference height h plus 12, which leaves
        // room for the labels. The max label's baseline then lands at y = 24, and the current
        // label's baseline at the view's bottom edge.
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint)

        // Clip progress bar area
        canvas.save()
        // The filled part grows from the left, or from the right in RTL. With width 300 and
        // progress 0.5 it covers 0..150, or 150..300.
        val clipRect = if(isRtl) RectF(rect.right - rect.width() * (progress), rect.top, rect.right, rect.bottom) else RectF(rect.left, rect.top, rect.left + rect.width() * progress, rect.bottom)
        val path = Path().apply {
            addRoundRect(rect, floatArrayOf(cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius), Path.Direction.CW)
        }
        // Clipping to the rounded outline keeps the plain rectangles inside the corners.
        // save/restore lifts the clip again before the labels are drawn outside the bar.
        canvas.clipPath(path)
        canvas.drawRect(clipRect, trackPaint)


        // With width 300 and max 0.8, this shades 240..300, or 0..60 in RTL.
        if (maxProgress != 1f)
            canvas.drawRect(if(isRtl)
                                RectF(rect.left, rect.top, rect.width() * (1 - maxProgress), rect.bottom)
                            else
                                RectF(rect.right - rect.width() * (1 - maxProgress), rect.top, rect.right, rect.bottom), trackPaint)
        canvas.restore()


        if (maxProgress < 1f && maxProgress > 0f) {
            // Draw max progress label
            val maxProgressTextBound = measureText(maxProgressText, textPaint)
            val currentMaxX = (rect.width()) * (maxProgress)
            // x is the label's centre, because textPaint is centre-aligned. A label that would
            // cross an edge is centred half its width in from that edge. Otherwise it sits at the
            // max point, mirrored in RTL.
            val maxLabelX = if (currentMaxX + maxProgressTextBound.width() > width)
                if (isRtl)
                    maxProgressTextBound.width()/2f
                else
                    (width - (maxProgressTextBound.width()/2f))
            else if (currentMaxX < maxProgressTextBound.width() / 2)
                if(!isRtl)
                    maxProgressTextBound.width()/2f
                else
                    (width - (maxProgressTextBound.width()/2f))
            else if(isRtl)
                (rect.width() - currentMaxX)
            else
                currentMaxX
            canvas.drawText(
                maxProgressText,
                maxLabelX,
                (rect.top - measuredTextValue.height()) + 12f,
                textPaint.apply {
                    // The shared paint's colour is reset before each label is drawn, so neither
                    // label takes the other's colour.
                    color = ContextCompat.getColor(context, R.color.light_warn)
                }
            )
        }

        val currentX = rect.width() * (progress)
        if (progress in (0f..1f)) {
            // Draw progress label
            val progressTextBound = measureText(currentProgressText, textPaint)

            // The clamping works like the max label's. With width 300, a 40-pixel label and
            // currentX 280, 280 + 40 > 300, so x becomes 280 in LTR and 20 in RTL.
            val currentLabelX = if (currentX + progressTextBound.width() > width)
                if(isRtl)
                    progressTextBound.width()/2f
                else
                    (width - (progressTextBound.width()/2f))
            else if (currentX < progressTextBound.width() / 2)
                if(!isRtl)
                    progressTextBound.width()/2f
                else
                    (width - (progressTextBound.width()/2f))
            else if(isRtl)
                (rect.width() - currentX)
                else
                currentX

            canvas.drawText(
                currentProgressText,
                currentLabelX,
                (rect.bottom + measuredTextValue.height()) + 12f,
                textPaint.apply {
                    color = ContextCompat.getColor(context, R.color.mutated_text)
                }
            )
        }

        // Drawn last, so the time text appears over the bar.
        super.dispatchDraw(canvas)
    }
}
