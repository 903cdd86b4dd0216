// Stand-in for LoopingViewPager 1.1.x (com.asksira.android:loopingviewpager), which no registry serves: a
// ViewPager that wraps around a looping LoopingPagerAdapter (from the copy at either end it jumps to the real
// page) and, between resumeAutoScroll() and pauseAutoScroll(), turns to the next page every 5 seconds.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class LoopingViewPager extends ViewPager {
    private static final long INTERVAL_MILLIS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean autoScrollResumed;
    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (!autoScrollResumed || adapter == null || adapter.getCount() < 2) return;
            int next = getCurrentItem() + 1;
            if (next >= adapter.getCount()) next = 0;
            setCurrentItem(next, true);
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public LoopingViewPager(Context context) {
        this(context, null);
    }

    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_IDLE) wrapAround();
            }
        });
    }

    @Override
    public void setAdapter(@Nullable PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof LoopingPagerAdapter && ((LoopingPagerAdapter<?>) adapter).isLooping()) {
            setCurrentItem(1, false);
        }
    }

    /** From the copy of the last item before the first (or of the first after the last) to the real page. */
    private void wrapAround() {
        PagerAdapter adapter = getAdapter();
        if (!(adapter instanceof LoopingPagerAdapter) || !((LoopingPagerAdapter<?>) adapter).isLooping()) return;
        int count = adapter.getCount();
        if (getCurrentItem() == 0) {
            setCurrentItem(count - 2, false);
        } else if (getCurrentItem() == count - 1) {
            setCurrentItem(1, false);
        }
    }

    public void pauseAutoScroll() {
        autoScrollResumed = false;
        handler.removeCallbacks(autoScroll);
    }

    public void resumeAutoScroll() {
        autoScrollResumed = true;
        handler.removeCallbacks(autoScroll);
        handler.postDelayed(autoScroll, INTERVAL_MILLIS);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScrollResumed) {
            handler.removeCallbacks(autoScroll);
            handler.postDelayed(autoScroll, INTERVAL_MILLIS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(autoScroll);
        super.onDetachedFromWindow();
    }
}
