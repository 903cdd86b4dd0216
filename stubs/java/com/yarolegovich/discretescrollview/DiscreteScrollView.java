// Stand-in for DiscreteScrollView 1.5.1 (com.yarolegovich:discrete-scrollview), which no registry serves: a
// horizontal RecyclerView that always comes to rest with one item centred (the first and last can be centred
// too), reports scroll start/end with that item, and lets a transformer style items by their distance from
// the centre.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

public class DiscreteScrollView extends RecyclerView {

    public interface ScrollStateChangeListener<T extends ViewHolder> {
        void onScrollStart(@NonNull T currentItemHolder, int adapterPosition);

        void onScrollEnd(@NonNull T currentItemHolder, int adapterPosition);

        void onScroll(float scrollPosition, int currentPosition, int newPosition,
                      @Nullable T currentHolder, @Nullable T newCurrent);
    }

    private final List<ScrollStateChangeListener<?>> listeners = new ArrayList<>();
    private DiscreteScrollItemTransformer itemTransformer;
    private int itemTransitionTimeMillis = 150;
    private SnapHelper snapHelper;
    private int currentPosition;
    private int lastState = SCROLL_STATE_IDLE;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteScrollView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A different layout manager can later replace this one here, whereas the library's
        // setLayoutManager throws IllegalArgumentException for any manager other than its own.
        setLayoutManager(new CenteringLayoutManager(context));
        addItemDecoration(new EdgeCentering());
        setSlideOnFling(false);
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        itemTransformer = transformer;
        applyTransformer();
    }

    /** Time a move by one item takes. */
    public void setItemTransitionTimeMillis(int millis) {
        itemTransitionTimeMillis = millis;
    }

    /** Whether a fling can move several items instead of one. */
    public void setSlideOnFling(boolean slideOnFling) {
        if (snapHelper != null) snapHelper.attachToRecyclerView(null);
        snapHelper = slideOnFling ? new LinearSnapHelper() : new PagerSnapHelper();
        snapHelper.attachToRecyclerView(this);
    }

    public void addScrollStateChangeListener(@NonNull ScrollStateChangeListener<?> listener) {
        listeners.add(listener);
    }

    public void removeScrollStateChangeListener(@NonNull ScrollStateChangeListener<?> listener) {
        listeners.remove(listener);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        currentPosition = 0;
        super.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyTransformer();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        applyTransformer();
        View current = getLayoutManager() == null ? null : getLayoutManager().findViewByPosition(currentPosition);
        if (current == null || current.getWidth() == 0) return;
        float position = -centerOffset(current) / (float) current.getWidth();
        int newPosition = currentPosition + (position > 0 ? 1 : position < 0 ? -1 : 0);
        ViewHolder currentHolder = findViewHolderForAdapterPosition(currentPosition);
        ViewHolder newHolder = findViewHolderForAdapterPosition(newPosition);
        for (ScrollStateChangeListener<?> l : new ArrayList<>(listeners)) {
            notifyScroll(l, Math.max(-1f, Math.min(1f, position)), newPosition, currentHolder, newHolder);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (lastState == SCROLL_STATE_IDLE && state != SCROLL_STATE_IDLE) {
            ViewHolder holder = findViewHolderForAdapterPosition(currentPosition);
            if (holder != null) {
                for (ScrollStateChangeListener<?> l : new ArrayList<>(listeners)) notifyStart(l, holder);
            }
        } else if (state == SCROLL_STATE_IDLE && lastState != SCROLL_STATE_IDLE) {
            View centred = centredChild();
            if (centred != null) {
                currentPosition = getChildAdapterPosition(centred);
                ViewHolder holder = getChildViewHolder(centred);
                for (ScrollStateChangeListener<?> l : new ArrayList<>(listeners)) notifyEnd(l, holder);
            }
        }
        lastState = state;
    }

    @SuppressWarnings("unchecked")
    private <T extends ViewHolder> void notifyStart(ScrollStateChangeListener<T> l, ViewHolder holder) {
        l.onScrollStart((T) holder, currentPosition);
    }

    @SuppressWarnings("unchecked")
    private <T extends ViewHolder> void notifyEnd(ScrollStateChangeListener<T> l, ViewHolder holder) {
        l.onScrollEnd((T) holder, currentPosition);
    }

    @SuppressWarnings("unchecked")
    private <T extends ViewHolder> void notifyScroll(ScrollStateChangeListener<T> l, float position,
                                                     int newPosition, ViewHolder current, ViewHolder next) {
        l.onScroll(position, currentPosition, newPosition, (T) current, (T) next);
    }

    private View centredChild() {
        View best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs(centerOffset(child));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = child;
            }
        }
        return best;
    }

    /** How far the child's centre lies right of this view's centre, in pixels. */
    private int centerOffset(View child) {
        int childCenter = (child.getLeft() + child.getRight()) / 2;
        return childCenter - getWidth() / 2;
    }

    private void applyTransformer() {
        if (itemTransformer == null) return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getWidth() == 0) continue;
            itemTransformer.transformItem(child, centerOffset(child) / (float) child.getWidth());
        }
    }

    /** Lays items out horizontally; smooth scrolls end with the target centred, one item per transition time. */
    private class CenteringLayoutManager extends LinearLayoutManager {
        CenteringLayoutManager(Context context) {
            super(context, HORIZONTAL, false);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
            LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public int calculateDxToMakeVisible(View view, int snapPreference) {
                    return -centerOffset(view);
                }

                @Override
                protected int calculateTimeForScrolling(int dx) {
                    CenteringLayoutManager lm = CenteringLayoutManager.this;
                    int itemWidth = lm.getChildCount() > 0
                            ? Math.max(1, lm.getChildAt(0).getWidth()) : Math.max(1, lm.getWidth());
                    return Math.max(1, (int) ((long) itemTransitionTimeMillis * Math.abs(dx) / itemWidth));
                }
            };
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        }
    }

    /** Extra space before the first and after the last item so that they can be centred. */
    private static class EdgeCentering extends ItemDecoration {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                   @NonNull State state) {
            int position = parent.getChildAdapterPosition(view);
            int count = state.getItemCount();
            if (position != 0 && position != count - 1) return;
            int width = parent.getWidth() > 0 ? parent.getWidth() : parent.getMeasuredWidth();
            int height = parent.getHeight() > 0 ? parent.getHeight() : parent.getMeasuredHeight();
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            view.measure(
                    ViewGroup.getChildMeasureSpec(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0, lp.width),
                    ViewGroup.getChildMeasureSpec(
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, lp.height));
            int edge = Math.max(0, (width - view.getMeasuredWidth()) / 2);
            if (position == 0) outRect.left = edge;
            if (position == count - 1) outRect.right = edge;
        }
    }
}
