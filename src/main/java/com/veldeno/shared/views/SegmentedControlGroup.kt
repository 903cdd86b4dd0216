/*
 * Horizontal row of equal-width TextView segments, which addSegment builds one at a time.
 * setSelectedIndex recolours every segment: the chosen one gets primary colour with white text and
 * the rest gray with black text. A tap first selects its own segment and then passes its index to
 * the callback.
 */
package com.veldeno.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.veldeno.R

/**
 * A row of text segments of which one is selected; tapping a segment selects it and reports its index.
 */
class SegmentedControlGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Stays null until it is set, so a tap before then still selects its segment but reports
     * nothing.
     */
    private var callback: ((Int) -> Unit)? = null

    fun addSegment(title: String) {
        // Taken before addView, so segments are numbered 0, 1, 2 in the order they were added; the
        // click lambda captures this number.
        val index = childCount
        addView(TextView(context).apply {
            text = title
            gravity = Gravity.CENTER
            setPadding(24, 16, 24, 16)
            setOnClickListener {
                setSelectedIndex(index)
                callback?.invoke(index)
            }
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // -1 matches no index, so adding a segment clears any earlier selection.
        setSelectedIndex(-1)
    }

    fun setSelectedIndex(selected: Int) {
        for (i in 0 until childCount) {
            // Every child must be a TextView added by addSegment, or this cast throws.
            val segment = getChildAt(i) as TextView
            segment.isSelected = i == selected
            segment.setBackgroundColor(ContextCompat.getColor(context, if (i == selected) R.color.colorPrimary else R.color.gray_c8))
            segment.setTextColor(ContextCompat.getColor(context, if (i == selected) R.color.white else R.color.black))
        }
    }

    fun setOnSelectedOptionChangeCallback(callback: (Int) -> Unit) {
        this.callback = callback
    }
}
