// Stand-in for ExpandableLayout 2.9.2 (net.cachapa.expandablelayout), which no registry serves: a FrameLayout,
// collapsed at first, whose height runs between 0 and that of its content over 300 ms when toggled, telling a
// listener the fraction shown and the state on every step.
package net.cachapa.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * Its measured height is its content's height times an expansion fraction, which starts at 0.
 * toggle() animates that fraction to 0 or 1 over 300 ms, calling the listener on each step, and
 * toggle(false) jumps there at once. Unlike the library, it reads no XML attributes, so it cannot
 * start expanded or take another duration; it also sizes only vertically and saves no state.
 */
public class ExpandableLayout extends FrameLayout {

    public interface State {
        int COLLAPSED = 0;
        int COLLAPSING = 1;
        int EXPANDING = 2;
        int EXPANDED = 3;
    }

    public interface OnExpansionUpdateListener {
        void onExpansionUpdate(float expansionFraction, int state);
    }

    private static final int DURATION_MILLIS = 300;

    private float expansion;
    private int state = State.COLLAPSED;
    private ValueAnimator animator;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return state == State.EXPANDING || state == State.EXPANDED;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        setExpanded(!isExpanded(), animate);
    }

    private void setExpanded(boolean expand, boolean animate) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        final float target = expand ? 1f : 0f;
        if (!animate) {
            setExpansion(target, expand ? State.EXPANDED : State.COLLAPSED);
            return;
        }
        final int movingState = expand ? State.EXPANDING : State.COLLAPSING;
        state = movingState;
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(DURATION_MILLIS);
        animator.addUpdateListener(a -> setExpansion((float) a.getAnimatedValue(), movingState));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) setExpansion(target, target == 1f ? State.EXPANDED : State.COLLAPSED);
            }
        });
        animator.start();
    }

    private void setExpansion(float expansion, int state) {
        this.expansion = expansion;
        this.state = state;
        requestLayout();
        if (listener != null) listener.onExpansionUpdate(expansion, state);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int shown = Math.round(getMeasuredHeight() * expansion);
        setMeasuredDimension(getMeasuredWidth(), shown);
    }
}
