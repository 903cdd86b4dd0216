package com.veldeno.fragments.account_details.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.veldeno.R

class BadgeContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Property to control whether to show the badge.
     * Setting this property will trigger a redraw using invalidate().
     */
    var showBadge: Boolean = false
        set(value) {
            field = value
            invalidate()  // Redraw when showBadge changes
        }

    /**
     * Distance of the badge from the top and side edges.
     * Setting this property will trigger a redraw using invalidate().
     */
    var padding: Float = 24f
        set(value) {
            field = value
            invalidate()  // Redraw when padding changes
        }

    private val badgePaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.success)
    }
    private val badgeRadius = 8f

    private fun isRtl(): Boolean {
        return layoutDirection == LAYOUT_DIRECTION_RTL
    }

    /**
     * The base call draws the children first, so the badge is painted over them. FrameLayout skips
     * onDraw by default, which is why the badge is drawn here.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
    
        if (showBadge) {
            // The centre sits 2 * padding in from the leading edge and padding down from the top.
            // With width 300 and padding 24, LTR gives (252, 24) and RTL gives (48, 24).
            if (isRtl()) {
                // Draw badge on the left side (for RTL)
                canvas.drawCircle(2 * padding, padding, badgeRadius, badgePaint)
            } else {
                // Draw badge on the right side (for LTR)
                canvas.drawCircle(width - 2 * padding, padding, badgeRadius, badgePaint)
            }
        }
    }

    /**
     * Public method to update the badge color.
     */
    public fun setColor(color: Int) {
        badgePaint.color = color
        invalidate()  // Redraw when the color changes
    }
}
