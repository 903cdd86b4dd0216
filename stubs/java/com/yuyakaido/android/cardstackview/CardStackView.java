// Stand-in for CardStackView 1.0.0-beta9 (com.yuyakaido.android:card-stack-view), which no registry serves:
// a FrameLayout whose children are the cards, the last one on top. The top card follows a drag; let go past
// a third of the view it flies off and the next card is on top, otherwise it returns. A tap is a click.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class CardStackView extends FrameLayout {
    private static final float SWIPE_THRESHOLD = 0.33f;

    public interface CardEventListener {
        void onCardDragging(float percentX, float percentY);

        void onCardSwiped(SwipeDirection direction);

        void onCardMovedToOrigin();

        void onCardClicked(int index);
    }

    private CardEventListener listener;
    private int topIndex;
    private int leftOverlay, rightOverlay, topOverlay;
    private View overlayView;
    private int overlayRes;
    private final int touchSlop;
    private float downX, downY;
    private boolean dragging;

    public CardStackView(Context context) {
        this(context, null);
    }

    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCardEventListener(CardEventListener listener) {
        this.listener = listener;
    }

    /** Index of the card on top: the number of cards swiped away so far. */
    public int getTopIndex() {
        return topIndex;
    }

    /** Layout shown over the top card while it is dragged to the left; 0 for none. */
    public void setLeftOverlay(int layoutRes) {
        leftOverlay = layoutRes;
    }

    /** Layout shown over the top card while it is dragged to the right; 0 for none. */
    public void setRightOverlay(int layoutRes) {
        rightOverlay = layoutRes;
    }

    /** Layout shown over the top card while it is dragged up; 0 for none. */
    public void setTopOverlay(int layoutRes) {
        topOverlay = layoutRes;
    }

    /**
     * Cards here are this layout's own child views, whereas the library fills the stack from an
     * adapter passed to setAdapter().
     */
    private View topCard() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != overlayView && child.getVisibility() == VISIBLE) return child;
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && topCard() != null
                && Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop) {
            dragging = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View card = topCard();
        if (card == null) return false;
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(dx, dy) <= touchSlop) return true;
                dragging = true;
                card.setTranslationX(dx);
                card.setTranslationY(dy);
                card.setRotation(20f * dx / Math.max(1, getWidth()));
                float percentX = dx / Math.max(1, getWidth());
                float percentY = dy / Math.max(1, getHeight());
                showOverlay(card, percentX, percentY);
                if (listener != null) listener.onCardDragging(percentX, percentY);
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    if (listener != null) listener.onCardClicked(topIndex);
                    return true;
                }
                release(card, dx / Math.max(1, getWidth()), dy / Math.max(1, getHeight()));
                return true;
            case MotionEvent.ACTION_CANCEL:
                release(card, 0, 0);
                return true;
        }
        return false;
    }

    private void release(final View card, float percentX, float percentY) {
        dragging = false;
        removeOverlay();
        SwipeDirection direction = direction(percentX, percentY);
        boolean past = Math.abs(percentX) >= SWIPE_THRESHOLD || Math.abs(percentY) >= SWIPE_THRESHOLD;
        if (!past) {
            card.animate().translationX(0).translationY(0).rotation(0).setDuration(200).start();
            if (listener != null) listener.onCardMovedToOrigin();
            return;
        }
        float toX = direction == SwipeDirection.Left ? -2f * getWidth()
                : direction == SwipeDirection.Right ? 2f * getWidth() : card.getTranslationX();
        float toY = direction == SwipeDirection.Top ? -2f * getHeight()
                : direction == SwipeDirection.Bottom ? 2f * getHeight() : card.getTranslationY();
        card.animate().translationX(toX).translationY(toY).setDuration(200)
                .withEndAction(() -> card.setVisibility(GONE)).start();
        topIndex++;
        if (listener != null) listener.onCardSwiped(direction);
    }

    private static SwipeDirection direction(float percentX, float percentY) {
        if (Math.abs(percentX) >= Math.abs(percentY)) {
            return percentX < 0 ? SwipeDirection.Left : SwipeDirection.Right;
        }
        return percentY < 0 ? SwipeDirection.Top : SwipeDirection.Bottom;
    }

    private void showOverlay(View card, float percentX, float percentY) {
        SwipeDirection direction = direction(percentX, percentY);
        int res = direction == SwipeDirection.Left ? leftOverlay
                : direction == SwipeDirection.Right ? rightOverlay
                : direction == SwipeDirection.Top ? topOverlay : 0;
        if (res != overlayRes) {
            removeOverlay();
            if (res != 0) {
                overlayView = LayoutInflater.from(getContext()).inflate(res, this, false);
                addView(overlayView);
            }
            overlayRes = res;
        }
        if (overlayView != null) {
            overlayView.setTranslationX(card.getTranslationX());
            overlayView.setTranslationY(card.getTranslationY());
            overlayView.setRotation(card.getRotation());
            overlayView.setAlpha(Math.min(1f, Math.max(Math.abs(percentX), Math.abs(percentY)) / SWIPE_THRESHOLD));
        }
    }

    private void removeOverlay() {
        if (overlayView != null) removeView(overlayView);
        overlayView = null;
        overlayRes = 0;
    }
}
