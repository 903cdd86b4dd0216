// Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart), which no registry serves: a View that
// draws the lines of its LineData scaled to the data's bounds, with axis labels from the axes' ValueFormatters.
// The touch settings are kept; this stand-in does not drag, zoom or highlight.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Locale;

public class LineChart extends View {
    private static final int LABEL_COUNT = 6;

    private LineData data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);

    private boolean touchEnabled = true;
    private boolean dragXEnabled = true, dragYEnabled = true, scaleXEnabled = true, scaleYEnabled = true;
    private boolean pinchZoom, highlightPerTap = true, highlightPerDrag = true;
    private boolean drawGridBackground, drawBorders;
    private float borderWidth = 1f;
    private float phaseX = 1f, phaseY = 1f;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStrokeWidth(density);
        labelPaint.setTextSize(10 * density);
        labelPaint.setColor(Color.BLACK);
    }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /** Recomputes the data's bounds and redraws. */
    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
        // Redraws at once, whereas the library's notifyDataSetChanged only recomputes, and the app
        // must call invalidate() itself to refresh the chart.
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public void setDragEnabled(boolean enabled) { dragXEnabled = enabled; dragYEnabled = enabled; }
    public void setDragXEnabled(boolean enabled) { dragXEnabled = enabled; }
    public void setDragYEnabled(boolean enabled) { dragYEnabled = enabled; }
    public void setScaleEnabled(boolean enabled) { scaleXEnabled = enabled; scaleYEnabled = enabled; }
    public void setScaleXEnabled(boolean enabled) { scaleXEnabled = enabled; }
    public void setScaleYEnabled(boolean enabled) { scaleYEnabled = enabled; }
    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }
    public void setHighlightPerTapEnabled(boolean enabled) { highlightPerTap = enabled; }
    public void setHighlightPerDragEnabled(boolean enabled) { highlightPerDrag = enabled; }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
        invalidate();
    }

    /** Border width in dp. */
    public void setBorderWidth(float width) {
        borderWidth = width;
        invalidate();
    }

    /** Draws the lines growing from left to right and from the bottom up over the given milliseconds. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        animatePhase(durationMillisX, true);
        animatePhase(durationMillisY, false);
    }

    private void animatePhase(int duration, final boolean x) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> {
            if (x) phaseX = (float) a.getAnimatedValue();
            else phaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || !hasEntries()) {
            labelPaint.setColor(Color.rgb(247, 189, 51));
            labelPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, labelPaint);
            return;
        }
        float xMin = data.getXMin(), xMax = data.getXMax();
        // Both y axes share one range, taken from the left axis's minimum setting and the data.
        // The library instead scales each data set against the axis it depends on, and gives each
        // axis its own range.
        float yMin = axisLeft.isAxisMinCustom() ? axisLeft.getAxisMinimum() : data.getYMin();
        float yMax = data.getYMax();
        // Only the top gets 10% headroom here; the bottom sits at the data minimum or the custom
        // minimum. The library's y axis leaves 10% space at both the top and the bottom by
        // default.
        yMax += (yMax - yMin) * 0.1f;
        if (yMax <= yMin) yMax = yMin + 1f;
        if (xMax <= xMin) xMax = xMin + 1f;

        float pad = 10 * density;
        float textHeight = labelPaint.getFontMetrics().descent - labelPaint.getFontMetrics().ascent;
        float leftLabels = axisLeft.isEnabled() ? widestLabel(axisLeft, yMin, yMax) + 6 * density : 0;
        float rightLabels = axisRight.isEnabled() ? widestLabel(axisRight, yMin, yMax) + 6 * density : 0;
        float xLabels = xAxis.isEnabled() ? textHeight + 6 * density : 0;
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        RectF content = new RectF(pad + leftLabels, pad + (xBottom ? 0 : xLabels),
                getWidth() - pad - rightLabels, getHeight() - pad - (xBottom ? xLabels : 0));
        if (content.width() <= 0 || content.height() <= 0) return;

        if (drawGridBackground) {
            fillPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, fillPaint);
        }
        drawYAxis(canvas, axisLeft, content, yMin, yMax, textHeight);
        drawYAxis(canvas, axisRight, content, yMin, yMax, textHeight);
        drawXAxis(canvas, content, xMin, xMax, textHeight, xBottom);

        canvas.save();
        canvas.clipRect(content.left - 5 * density, content.top - 5 * density,
                content.right + 5 * density, content.bottom + 5 * density);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            drawDataSet(canvas, data.getDataSetByIndex(i), content, xMin, xMax, yMin, yMax);
        }
        canvas.restore();

        if (drawBorders) {
            gridPaint.setColor(Color.BLACK);
            gridPaint.setStrokeWidth(borderWidth * density);
            canvas.drawRect(content, gridPaint);
        }
    }

    private boolean hasEntries() {
        for (int i = 0; i < data.getDataSetCount(); i++) {
            if (data.getDataSetByIndex(i).getEntryCount() > 0) return true;
        }
        return false;
    }

    private float widestLabel(AxisBase axis, float min, float max) {
        float widest = 0;
        for (int i = 0; i < LABEL_COUNT; i++) {
            String label = axis.getValueFormatter().getFormattedValue(min + i * (max - min) / (LABEL_COUNT - 1));
            widest = Math.max(widest, labelPaint.measureText(label));
        }
        return widest;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, RectF content, float min, float max, float textHeight) {
        if (!axis.isEnabled()) return;
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(density);
        // The six labels are evenly spaced from min to max with no rounding. For example, min 0
        // and max 11 give 0, 2.2, 4.4 and so on. The library picks rounded label intervals
        // instead.
        for (int i = 0; i < LABEL_COUNT; i++) {
            float value = min + i * (max - min) / (LABEL_COUNT - 1);
            float y = content.bottom - i * content.height() / (LABEL_COUNT - 1);
            String label = axis.getValueFormatter().getFormattedValue(value);
            float x = left ? content.left - 4 * density : content.right + 4 * density;
            canvas.drawText(label, x, y + textHeight / 3, labelPaint);
            if (axis.isDrawGridLinesEnabled()) canvas.drawLine(content.left, y, content.right, y, gridPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            gridPaint.setColor(Color.GRAY);
            float x = left ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, gridPaint);
        }
    }

    private void drawXAxis(Canvas canvas, RectF content, float min, float max, float textHeight, boolean bottom) {
        if (!xAxis.isEnabled()) return;
        int count = 0;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            count = Math.max(count, data.getDataSetByIndex(i).getEntryCount());
        }
        // Takes the largest entry count, clamped to between 2 and 6, as the number of evenly
        // spaced labels; three entries give three labels. The library chooses rounded x intervals
        // and does not count entries.
        count = Math.max(2, Math.min(LABEL_COUNT, count));
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(density);
        float baseline = bottom ? content.bottom + 4 * density + textHeight * 0.8f : content.top - 4 * density;
        for (int i = 0; i < count; i++) {
            float value = min + i * (max - min) / (count - 1);
            float x = content.left + i * content.width() / (count - 1);
            String label = xAxis.getValueFormatter().getFormattedValue(value);
            float half = labelPaint.measureText(label) / 2;
            float drawX = Math.max(half, Math.min(getWidth() - half, x));
            canvas.drawText(label, drawX, baseline, labelPaint);
            if (xAxis.isDrawGridLinesEnabled()) canvas.drawLine(x, content.top, x, content.bottom, gridPaint);
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            gridPaint.setColor(Color.GRAY);
            float y = bottom ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, gridPaint);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, RectF content,
                             float xMin, float xMax, float yMin, float yMax) {
        int n = set.getEntryCount();
        float xLimit = xMin + (xMax - xMin) * phaseX;
        int shown = 0;
        while (shown < n && set.getEntryForIndex(shown).getX() <= xLimit) shown++;
        if (shown == 0) return;
        float[] px = new float[shown];
        float[] py = new float[shown];
        for (int i = 0; i < shown; i++) {
            Entry e = set.getEntryForIndex(i);
            px[i] = content.left + (e.getX() - xMin) / (xMax - xMin) * content.width();
            py[i] = content.bottom - (e.getY() * phaseY - yMin) / (yMax - yMin) * content.height();
        }

        Path path = new Path();
        path.moveTo(px[0], py[0]);
        boolean cubic = set.getMode() == LineDataSet.Mode.CUBIC_BEZIER;
        for (int i = 1; i < shown; i++) {
            if (cubic) {
                int prev2 = Math.max(0, i - 2), next = Math.min(shown - 1, i + 1);
                float c1x = px[i - 1] + (px[i] - px[prev2]) * 0.2f;
                float c1y = py[i - 1] + (py[i] - py[prev2]) * 0.2f;
                float c2x = px[i] - (px[next] - px[i - 1]) * 0.2f;
                float c2y = py[i] - (py[next] - py[i - 1]) * 0.2f;
                path.cubicTo(c1x, c1y, c2x, c2y, px[i], py[i]);
            } else {
                path.lineTo(px[i], py[i]);
            }
        }
        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(set.getLineWidth() * density);
        canvas.drawPath(path, linePaint);

        for (int i = 0; i < shown; i++) {
            if (set.isDrawCirclesEnabled()) {
                fillPaint.setColor(set.getColor());
                canvas.drawCircle(px[i], py[i], 4 * density, fillPaint);
                if (set.isDrawCircleHoleEnabled()) {
                    fillPaint.setColor(Color.WHITE);
                    canvas.drawCircle(px[i], py[i], 2 * density, fillPaint);
                }
            }
            if (set.isDrawValuesEnabled()) {
                labelPaint.setColor(set.getValueTextColor());
                labelPaint.setTextAlign(Paint.Align.CENTER);
                // Values always print with one decimal here. The library's default value formatter
                // derives its decimal count from the data's range.
                String value = String.format(Locale.US, "%.1f", set.getEntryForIndex(i).getY());
                canvas.drawText(value, px[i], py[i] - 6 * density, labelPaint);
            }
        }
    }
}
