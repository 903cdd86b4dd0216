/*
 * Adds one badge per weekday, starting with Saturday. Each badge is styled by whether the day is
 * today and whether it is in the given list of available days. The labels come from a string
 * array, matched to fixed day keys by position.
 */
package com.veldeno.ui.promotions.list.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.veldeno.R
import com.veldeno.fragments.account_details.views.BadgeContainer
import com.veldeno.format.DateUtils
import org.jetbrains.anko.textColor

class MultiStateHighlighter @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    private val dayKeys = listOf("sat", "sun", "mon", "tue", "wed", "thu", "fri")
    /**
     * The daysOfWeek array must hold exactly seven labels in Saturday-first order. A longer array
     * overruns dayKeys, and a shorter one leaves a key with no label, which fails at the !! in
     * setAvailableDays.
     */
    private val dayLabels =
            HashMap<String, String>().apply {
                context.resources.getStringArray(R.array.daysOfWeek).forEachIndexed { index, s ->
                    put(dayKeys[index], s)
                }
            }

    /**
     * There are four looks. Today and selected gets a filled background and white text, today only
     * turns on the container's badge, selected only gets an outlined background, and neither stays
     * plain. Zero height with weight 1 shares the space equally when the layout is vertical.
     */
    private fun createDayBadge(label: String, selected: Boolean, isDayActive: Boolean) = BadgeContainer(context).apply {
        setColor(ContextCompat.getColor(context, R.color.success))
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)

        val textView = TextView(context).apply {
            if (isDayActive) {
                if (selected) {
                    background = ContextCompat.getDrawable(context, R.drawable.dialog_button)
                    textColor = Color.WHITE
                } else {
                    showBadge = true
                    padding = 6f
                }
            } else {
                if (selected) {
                    background = ContextCompat.getDrawable(context, R.drawable.dialog_button_blue_line)
                }
            }
            text = label
            setPadding(20, 4, 20, 4)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
        }
        addView(textView)
    }

    fun setAvailableDays(days: List<String>) {
        // Today is matched by substring, so a lowercased name such as "saturday" matches the key
        // "sat". Each call appends seven more badges and keeps the earlier ones.
        val currentDay = DateUtils.instance.getDayOfWeek().name.lowercase()

        dayKeys.forEach { day ->
            val isToday = currentDay.contains(day)
            val badge = createDayBadge(dayLabels[day]!!, days.contains(day), isToday)
            addView(badge)
        }

    }
}
