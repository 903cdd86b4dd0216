package com.veldeno.util;

import android.view.View;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.ItemTransformation;

public class CarouselTransformer implements CarouselLayoutManager.PostLayoutListener {
    public CarouselTransformer() {

    }
    @Override
    public ItemTransformation transformChild(final View child, float itemPositionToCenterDistance, int orientation) {
        final int childWidth = child.getMeasuredWidth();
        final int childHeight = child.getMeasuredHeight();

        // scale is 1 at the center and falls towards 0 with the distance from it
        final double transitionValue = StrictMath.atan(StrictMath.abs(itemPositionToCenterDistance) + 1.0) * 2d / Math.PI;

        // Worked numbers: at distance 0, atan(1)*2/π is 0.5, so scale is (1 - 0.5) * 2 = 1; at
        // distance 1, atan(2)*2/π is about 0.705, giving about 0.59.
        final float scaleX = (float) ((1 + (-1 * transitionValue)) * 2.0);
        float translationY = 0;
        float translationX = 0;

        // VERTICAL shifts items along Y, dividing by 2.6; any other value shifts them along X,
        // dividing by 3.
        if (CarouselLayoutManager.VERTICAL == orientation) {
            translationY = (1 - scaleX) * childHeight * Math.signum(itemPositionToCenterDistance)/2.6F;
        } else {
            translationX = (1 - scaleX) * childWidth * Math.signum(itemPositionToCenterDistance)/3;
        }

        return new ItemTransformation(scaleX,scaleX, translationX, translationY);
    }
}
