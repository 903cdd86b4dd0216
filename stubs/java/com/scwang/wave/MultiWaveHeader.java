// Stand-in for MultiWaveHeader 1.0.0 (com.scwang.wave:MultiWaveHeader), which no registry serves: a ViewGroup
// that fills the given fraction (progress) of its height from the bottom with moving waves, shaded from the start
// colour at the left to the close colour at the right. Children, if any, are laid out over the whole view.
package com.scwang.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MultiWaveHeader extends ViewGroup {
    /** Wave length (as a share of the width), speed (width per second) and alpha of each wave, back to front. */
    private static final float[][] WAVES = {{1.5f, 0.25f, 80}, {1.1f, -0.35f, 140}, {0.8f, 0.5f, 255}};

    private float progress = 1f;
    private int startColor = 0xFF056CD0;
    private int closeColor = 0xFF31AFFE;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float amplitude;

    public MultiWaveHeader(Context context) {
        this(context, null);
    }

    public MultiWaveHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        amplitude = 6 * getResources().getDisplayMetrics().density;
    }

    public float getProgress() {
        return progress;
    }

    /** Share of the height (0..1) the waves fill. */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setStartColor(int color) {
        startColor = color;
        invalidate();
    }

    public void setCloseColor(int color) {
        closeColor = color;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        paint.setShader(new LinearGradient(0, 0, w, 0, startColor, closeColor, Shader.TileMode.CLAMP));
        float level = h * (1f - Math.max(0f, Math.min(1f, progress)));
        float seconds = SystemClock.uptimeMillis() / 1000f;
        for (float[] wave : WAVES) {
            float length = w * wave[0];
            float phase = seconds * wave[1] * w;
            path.reset();
            path.moveTo(0, h);
            for (int x = 0; x <= w; x += 4) {
                double angle = 2 * Math.PI * (x + phase) / length;
                path.lineTo(x, level + amplitude * (float) Math.sin(angle));
            }
            path.lineTo(w, h);
            path.close();
            paint.setAlpha((int) wave[2]);
            canvas.drawPath(path, paint);
        }
        postInvalidateOnAnimation();
    }
}
