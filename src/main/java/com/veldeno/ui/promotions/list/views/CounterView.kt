/*
 * Shows a two-character counter as two rounded boxes side by side, with a small caption centred
 * underneath. The constructor builds the three TextViews and places them with RelativeLayout rules
 * that refer to the fixed ids 100 and 200, so those ids must stay unique among the children.
 */
package com.veldeno.ui.promotions.list.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.veldeno.R
import org.jetbrains.anko.textColor

class CounterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * Added without layout params of its own, so addView gives it the RelativeLayout defaults
     * (wrap content, top-start), and the other two views are placed relative to it.
     */
    private val leftCountView = createCountView(100)
    private val rightCountView = createCountView(200)
    private val labelView = TextView(context).apply {
        layoutParams = createWrapContentParams().apply {
            addRule(BELOW, leftCountView.id)
            topMargin = 10
            addRule(CENTER_HORIZONTAL)
        }
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
        textColor = ContextCompat.getColor(context, R.color.mutated_text)
    }

    init {
        rightCountView.layoutParams = createWrapContentParams().apply {
            addRule(END_OF, leftCountView.id)
            marginStart = 8
        }
        addView(leftCountView)
        addView(rightCountView)
        addView(labelView)
    }

    /**
     * The padding values are raw pixels, not dp.
     */
    private fun createCountView(id: Int) = TextView(context).apply {
        background = ContextCompat.getDrawable(context, R.drawable.counter_gray_rounded_bg)
        this.id = id
        setPadding(14, 8, 14, 8)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        gravity = Gravity.CENTER
    }

    private fun createWrapContentParams() = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * Only the first and last characters are shown. "42" gives "4" and "2", "7" shows "7" in both
     * boxes, and "123" gives "1" and "3", dropping the "2". An empty string leaves both boxes
     * unchanged.
     */
    fun setCounterText(value: String) {
        if (value.isNotEmpty()) {
            leftCountView.text = value.first().toString()
            rightCountView.text = value.last().toString()
        }
    }

    fun setLabelResource(@StringRes value: Int) {
        labelView.text = context.resources.getString(value)
    }

    fun setLabelText(value:String) {
        labelView.text = value
    }
}
