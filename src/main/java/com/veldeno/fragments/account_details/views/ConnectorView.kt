/*
 * Draws a grey horizontal connector across the view's vertical middle, ending in a dot at each
 * side.
 */
package com.veldeno.fragments.account_details.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.veldeno.R

class ConnectorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {


    private val linePaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.grey)
        strokeWidth = 5f
    }

    private val dotRadius = 8f


    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        
        // Draw the horizontal line
        canvas.drawLine(0f, (height / 2).toFloat(), width.toFloat(), (height / 2).toFloat(), linePaint)

        // Draw the end circles
        canvas.drawCircle(dotRadius, (height / 2).toFloat(), dotRadius, linePaint)
        // Dot centres sit dotRadius in from each edge, so each whole circle stays within the
        // view's width.
        canvas.drawCircle(width.toFloat() - dotRadius, (height / 2).toFloat(), dotRadius, linePaint)
    }
}
