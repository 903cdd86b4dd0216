// Stand-in for CarouselLayoutManager 1.2.4 (com.azoft.carousellayoutmanager:carousel), which no registry serves:
// a LayoutManager that stacks equally sized items around the centre of the list, the centred one on top and
// the others pushed towards the edges, and scrolls through them (endlessly when circular). A post-layout
// listener can scale and shift every item by its distance from the centre.
package com.azoft.carousellayoutmanager;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CarouselLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    public static final int HORIZONTAL = OrientationHelper.HORIZONTAL;
    public static final int VERTICAL = OrientationHelper.VERTICAL;

    public interface PostLayoutListener {
        ItemTransformation transformChild(@NonNull View child, float itemPositionToCenterDiff, int orientation);
    }

    public interface OnCenterItemSelectionListener {
        void onCenterItemChanged(int adapterPosition);
    }

    private final int orientation;
    private final boolean circleLayout;
    private final List<OnCenterItemSelectionListener> selectionListeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PostLayoutListener postLayoutListener;
    private int maxVisibleItems = 2;
    private int itemSize;
    private int scrollOffset;
    private int pendingPosition = RecyclerView.NO_POSITION;
    private int lastCenter = RecyclerView.NO_POSITION;

    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("orientation should be HORIZONTAL or VERTICAL");
        }
        this.orientation = orientation;
        this.circleLayout = circleLayout;
    }

    public void setPostLayoutListener(PostLayoutListener listener) {
        postLayoutListener = listener;
        requestLayout();
    }

    /** How many items are laid out on each side of the centred one. */
    public void setMaxVisibleItems(int maxVisibleItems) {
        if (maxVisibleItems <= 0) throw new IllegalArgumentException("maxVisibleItems must be at least 1");
        this.maxVisibleItems = maxVisibleItems;
        requestLayout();
    }

    public void addOnItemSelectionListener(@NonNull OnCenterItemSelectionListener listener) {
        selectionListeners.add(listener);
    }

    /** The adapter position of the item nearest the centre, or NO_POSITION when there is none. */
    public int getCenterItemPosition() {
        int count = getItemCount();
        if (count == 0 || itemSize == 0) return RecyclerView.NO_POSITION;
        int position = Math.round(scrollOffset / (float) itemSize);
        return circleLayout ? mod(position, count) : Math.max(0, Math.min(count - 1, position));
    }

    int getOrientation() {
        return orientation;
    }

    /** Pixels to scroll so that the item nearest the centre is exactly centred. */
    int getOffsetCenterView() {
        int center = getCenterItemPosition();
        return center == RecyclerView.NO_POSITION ? 0 : distanceTo(center);
    }

    private int distanceTo(int position) {
        int delta = position * itemSize - scrollOffset;
        if (circleLayout) {
            int total = getItemCount() * itemSize;
            if (total > 0) delta = mod(delta + total / 2, total) - total / 2;
        }
        return delta;
    }

    private static int mod(int a, int b) {
        return ((a % b) + b) % b;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL && getChildCount() > 0;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL && getChildCount() > 0;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (count == 0) {
            removeAndRecycleAllViews(recycler);
            itemSize = 0;
            notifyCenterChanged();
            return;
        }
        detachAndScrapAttachedViews(recycler);
        View first = recycler.getViewForPosition(0);
        addView(first);
        measureChildWithMargins(first, 0, 0);
        itemSize = orientation == VERTICAL ? getDecoratedMeasuredHeight(first) : getDecoratedMeasuredWidth(first);
        detachAndScrapView(first, recycler);
        if (itemSize == 0) {
            recycleScrap(recycler);
            return;
        }
        if (pendingPosition != RecyclerView.NO_POSITION) {
            scrollOffset = Math.max(0, Math.min(count - 1, pendingPosition)) * itemSize;
            pendingPosition = RecyclerView.NO_POSITION;
        }
        if (!circleLayout) {
            scrollOffset = Math.max(0, Math.min((count - 1) * itemSize, scrollOffset));
        }
        fill(recycler, count);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return orientation == HORIZONTAL ? scrollBy(dx, recycler, state.getItemCount()) : 0;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return orientation == VERTICAL ? scrollBy(dy, recycler, state.getItemCount()) : 0;
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler, int count) {
        if (getChildCount() == 0 || itemSize == 0 || delta == 0 || count == 0) return 0;
        int target = scrollOffset + delta;
        if (!circleLayout) target = Math.max(0, Math.min((count - 1) * itemSize, target));
        int consumed = target - scrollOffset;
        scrollOffset = circleLayout ? mod(target, count * itemSize) : target;
        fill(recycler, count);
        return consumed;
    }

    /** Lays out the items within maxVisibleItems (+1 for the one sliding in) of the centre, nearest last. */
    private void fill(RecyclerView.Recycler recycler, int count) {
        detachAndScrapAttachedViews(recycler);
        float center = scrollOffset / (float) itemSize;
        List<float[]> items = new ArrayList<>();
        for (int position = 0; position < count; position++) {
            float diff = position - center;
            if (circleLayout) {
                diff = ((diff + count / 2f) % count + count) % count - count / 2f;
            }
            if (Math.abs(diff) < maxVisibleItems + 1) items.add(new float[]{position, diff});
        }
        Collections.sort(items, (a, b) -> Float.compare(Math.abs(b[1]), Math.abs(a[1])));

        int centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        for (float[] item : items) {
            float diff = item[1];
            View view = recycler.getViewForPosition((int) item[0]);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int w = getDecoratedMeasuredWidth(view);
            int h = getDecoratedMeasuredHeight(view);
            int shift = Math.round(itemSize * Math.signum(diff) * (1f - 1f / (Math.abs(diff) + 1f)));
            int left = orientation == VERTICAL ? centerX - w / 2 : centerX - w / 2 + shift;
            int top = orientation == VERTICAL ? centerY - h / 2 + shift : centerY - h / 2;
            layoutDecoratedWithMargins(view, left, top, left + w, top + h);
            ItemTransformation t = postLayoutListener == null ? null
                    : postLayoutListener.transformChild(view, diff, orientation);
            view.setScaleX(t == null ? 1f : t.scaleX);
            view.setScaleY(t == null ? 1f : t.scaleY);
            view.setTranslationX(t == null ? 0f : t.translationX);
            view.setTranslationY(t == null ? 0f : t.translationY);
        }
        recycleScrap(recycler);
        notifyCenterChanged();
    }

    private static void recycleScrap(RecyclerView.Recycler recycler) {
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }

    /** Tells the listeners after the current layout or scroll step, when they may change the adapter. */
    private void notifyCenterChanged() {
        final int center = getCenterItemPosition();
        if (center == lastCenter) return;
        lastCenter = center;
        mainHandler.post(() -> {
            for (OnCenterItemSelectionListener listener : new ArrayList<>(selectionListeners)) {
                listener.onCenterItemChanged(center);
            }
        });
    }

    /**
     * A negative position ends at item 0 (clamped here or at layout), where the library throws
     * IllegalArgumentException.
     */
    @Override
    public void scrollToPosition(int position) {
        if (itemSize == 0) {
            pendingPosition = position;
        } else {
            scrollOffset = Math.max(0, Math.min(getItemCount() - 1, position)) * itemSize;
        }
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        int count = getItemCount();
        if (count == 0) return;
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDxToMakeVisible(View view, int snapPreference) {
                return orientation == HORIZONTAL ? -distanceTo(CarouselLayoutManager.this.getPosition(view)) : 0;
            }

            @Override
            public int calculateDyToMakeVisible(View view, int snapPreference) {
                return orientation == VERTICAL ? -distanceTo(CarouselLayoutManager.this.getPosition(view)) : 0;
            }
        };
        scroller.setTargetPosition(Math.max(0, Math.min(count - 1, position)));
        startSmoothScroll(scroller);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0 || itemSize == 0) return null;
        float direction = Math.signum(distanceTo(targetPosition));
        return orientation == VERTICAL ? new PointF(0, direction) : new PointF(direction, 0);
    }
}
