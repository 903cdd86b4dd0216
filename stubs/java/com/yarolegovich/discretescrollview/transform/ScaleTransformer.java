// Stand-in for DiscreteScrollView 1.5.1 (com.yarolegovich:discrete-scrollview), which no registry serves: the
// centred item at full size, its neighbours shrunk to 80%.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public class ScaleTransformer implements DiscreteScrollItemTransformer {
    private static final float MIN_SCALE = 0.8f;
    private static final float MAX_SCALE = 1f;

    public ScaleTransformer() {
    }

    @Override
    public void transformItem(View item, float position) {
        item.setPivotX(item.getWidth() / 2f);
        item.setPivotY(item.getHeight() / 2f);
        float closeness = 1f - Math.min(1f, Math.abs(position));
        float scale = MIN_SCALE + (MAX_SCALE - MIN_SCALE) * closeness;
        item.setScaleX(scale);
        item.setScaleY(scale);
    }
}
