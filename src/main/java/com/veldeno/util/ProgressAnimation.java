/*
 * Animation that sets a ProgressBar's progress on each frame, moving from one value to another
 * along the animation's interpolated time.
 */
package com.veldeno.util;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressAnimation extends Animation {

    private ProgressBar progressBar;
    private float from;
    private float to;

    public ProgressAnimation(ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        // For from 20, to 80 and interpolatedTime 0.51, value is 50.6, and the int cast truncates
        // it to 50.
        float value = from + (to - from) * interpolatedTime;
        progressBar.setProgress((int) value);
    }


}
