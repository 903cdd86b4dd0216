/*
 * A frame layout that draws a rounded coupon outline with a curved notch cut into each side,
 * paints it with a soft shadow, and clips its children to that outline. The notches are centered
 * at the vertical position circleDy and reach radius above and below it. Setting either property
 * redraws the view, and the outline is rebuilt from the current size on every dispatchDraw.
 */
package com.veldeno.ui.coupon

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Region
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.veldeno.R

class CouponClipView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * The shadow falls 10 px downward with a 40 px blur; the same paint also fills the outline
     * shape in dispatchDraw.
     */
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setShadowLayer(40f, 0f, 10f, 0x50888888)
        // software layer is needed for the shadow layer to be drawn
        setLayerType(View.LAYER_TYPE_SOFTWARE, this)
    }

    private val margin = context.resources.getDimension(R.dimen.padding_16)
    private val cornerRadius = context.resources.getDimension(R.dimen.padding_16)

    var radius: Float = context.resources.getDimension(R.dimen.radius_24)
        set(value) {
            field = value
            invalidate()
        }
    var circleDy: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    override fun dispatchDraw(canvas: Canvas) {

        // The outline is inset by margin on every side, which leaves room inside the view's bounds
        // where the shadow can show.
        val right = width - margin
        val bottom = height - margin

        val path = Path().apply {

            // top-left corner
            moveTo(margin, margin + cornerRadius)
            quadTo(margin, margin, margin + cornerRadius, margin)

            // top-right corner
            lineTo(right - cornerRadius, margin)
            quadTo(right, margin, right, margin + cornerRadius)

            // right cut
            lineTo(right, circleDy - radius)
            // Both control points sit 1.5 × radius inward, so the curve's deepest point, at t =
            // 0.5, is 9/8 × radius from the edge. With a radius of 24 px, the notch spans circleDy
            // − 24 to circleDy + 24 and reaches 27 px into the shape.
            cubicTo(right - radius * 1.5f, circleDy - radius, right - radius * 1.5f, circleDy + radius, right, circleDy + radius)

            // bottom-right corner
            lineTo(right, bottom - cornerRadius)
            quadTo(right, bottom, right - cornerRadius, bottom)

            // bottom-left corner
            lineTo(margin + cornerRadius, bottom)
            quadTo(margin, bottom, margin, bottom - cornerRadius)

            // left cut
            lineTo(margin, circleDy + radius)
            // This mirrors the right cut, drawn upward because the path now runs back up along the
            // left edge.
            cubicTo(margin + radius * 1.5f, circleDy + radius, margin + radius * 1.5f, circleDy - radius, margin, circleDy - radius)

            // close
            close()
        }
        canvas.drawPath(path, shadowPaint);
        canvas.save();

        // From API 26, clipPath(path) intersects by default; older versions use the explicit
        // INTERSECT overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipPath(path);
        } else {
            @Suppress("DEPRECATION")
            canvas.clipPath(path, Region.Op.INTERSECT);
        }
        // Children are drawn inside the saved, clipped canvas, and restore removes the clip
        // afterwards.
        super.dispatchDraw(canvas)
        canvas.restore();
    }
}
