/*
 * Sizes the promotions pager to its content. The height is recomputed on every measure pass, using
 * only the pages currently attached.
 */
package com.veldeno.ui.promotions.popup

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.veldeno.util.dpToPixels
import org.jetbrains.anko.windowManager

/**
 * ViewPager whose height follows its tallest page, capped at the screen height minus 100dp.
 */
class WrapContentPager @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyle: Int = 0): ViewPager(context, attrs)
{
    var cachedViews = mutableMapOf<Int, View>()

    private val screenSize: Point = Point(0, 0)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    {
        var heightMeasureSpec = heightMeasureSpec
        var height = 0
        var i = 0
        while (i < childCount)
        {
            val child = getChildAt(i)
            // Measuring with an UNSPECIFIED height lets each page report its natural height
            // instead of being squeezed to the pager's height.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val h = child.measuredHeight
            if (h > height)
            {
                height = h
            }
            i++
        }

        // A height of zero means there are no pages, or only empty ones, and the incoming spec is
        // kept unchanged. Example: on a 1920px screen where dpToPixels gives 300px for 100dp, the
        // cap is 1620px, so an 1800px page yields an EXACTLY spec of 1620.
        if (height != 0)
        {
            context.windowManager.defaultDisplay.getSize(screenSize)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height.coerceAtMost((screenSize.y.toFloat() - dpToPixels(
                    100F, context)).toInt()), MeasureSpec.EXACTLY)
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
