/*
 * ScrollView that, on each touch, looks for a ListView tagged "com.wx.wheelview" in itself or its
 * descendants and clears that list's parent's disallow-intercept flag.
 */
package com.veldeno.wheelview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

public class NestedScrollView extends ScrollView {

    public NestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initTouchListener();
    }



    private void initTouchListener() {
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // findViewWithTag returns null when no view carries that tag, and the null check
                // skips that case.
                ListView wheelView = findViewWithTag("com.wx.wheelview");
                if (wheelView != null) {
                    wheelView.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Returning false leaves the event unconsumed, so ScrollView's own touch handling
                // still runs.
                return false;
            }
        });
    }

}
