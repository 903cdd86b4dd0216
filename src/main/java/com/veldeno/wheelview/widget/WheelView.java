/*
 * Shows a list in which a fixed odd number of rows is visible, and treats the item in the middle
 * row as the current one. Each setter also passes its value to the wheel adapter if one is set, so
 * the adapter has to be set before data (setWheelData throws otherwise). setSelection turns item
 * indices into list positions, and itemIndex and centerListPosition turn them back. The scroll
 * listener snaps to a whole row when scrolling stops and recolours the middle row on every scroll.
 */
package com.veldeno.wheelview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldeno.wheel.adapter.WheelAdapter;
import com.veldeno.wheelview.common.ThemeColors;
import com.veldeno.wheelview.common.WheelViewException;

import java.util.List;

/**
 * A list that shows an odd number of rows and selects the row in the middle. The item there is the current
 * position; scrolling snaps to a row, and with loop on the items repeat without end.
 */
public class WheelView<T> extends ListView {

    public enum Skin { Common, Holo, None }

    private WheelAdapter<T> wheelAdapter;
    private List<T> wheelData;
    /**
     * Number of rows shown at once; setWheelSize keeps it odd and at least 3, so exactly one row
     * sits in the middle.
     */
    private int wheelSize = 3;
    private boolean loop;
    private boolean clickable;
    private Skin skin = Skin.None;
    /**
     * Height of one row, found in onMeasure; it stays zero until there are data and an adapter,
     * which keeps dispatchDraw from drawing the Holo lines.
     */
    private int itemHeight;
    private final Paint dividerPaint = new Paint();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTag("com.wx.wheelview");
        setVerticalScrollBarEnabled(false);
        // Without list dividers each row is exactly itemHeight tall, which the height set in
        // onMeasure and the line positions in dispatchDraw rely on.
        setDivider(null);
        dividerPaint.setColor(ThemeColors.dividerColor);
        dividerPaint.setStrokeWidth(2f);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops with the top row partly out of view, whole rows are
                // realigned around the middle row, e.g. wheel size 5 with the middle at position
                // 12 puts position 10 at the top edge.
                if (scrollState == SCROLL_STATE_IDLE && getChildCount() > 0 && getChildAt(0).getTop() != 0) {
                    setSelectionFromTop(centerListPosition() - wheelSize / 2, 0);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                highlightCenter();
            }
        });
        // A tapped row is brought to the middle only while clicking is on.
        setOnItemClickListener((parent, view, position, id) -> {
            if (clickable && hasData()) setSelection(itemIndex(position));
        });
    }

    public void setWheelAdapter(WheelAdapter<T> adapter) {
        wheelAdapter = adapter;
        // These settings go to the adapter before it is attached, so values set on the wheel
        // earlier also apply to it.
        adapter.setVisibleItems(wheelSize);
        adapter.setLoop(loop);
        adapter.setSelectable(clickable);
        if (wheelData != null) adapter.setItems(wheelData);
        setAdapter(adapter);
        // With no data yet this returns at once, and setWheelData selects later.
        setSelection(0);
    }

    public void setWheelSize(int size) {
        // For example, 1 and 4 are rejected and 5 is accepted.
        if (size < 3 || size % 2 == 0) throw new WheelViewException("wheel size must be an odd number of 3 or more");
        wheelSize = size;
        if (wheelAdapter != null) wheelAdapter.setVisibleItems(size);
        // Layout is redone because the measured height is itemHeight times the wheel size.
        requestLayout();
    }

    public void setWheelData(List<T> data) {
        // Read before the data change, since it maps through the old list; the new list then gets
        // the same index, clamped or wrapped to its size.
        int current = getCurrentPosition();
        wheelData = data;
        // wheelData is already stored when this throws, so a later setWheelAdapter still hands it
        // to the adapter.
        if (wheelAdapter == null) throw new WheelViewException("set the wheel adapter first");
        wheelAdapter.setItems(data);
        setSelection(current);
    }

    public void setLoop(boolean loop) {
        // Read before loop changes, because itemIndex maps positions differently in each mode.
        int current = getCurrentPosition();
        this.loop = loop;
        if (wheelAdapter != null) wheelAdapter.setLoop(loop);
        setSelection(current);
    }

    public void setWheelClickable(boolean clickable) {
        this.clickable = clickable;
        if (wheelAdapter != null) wheelAdapter.setSelectable(clickable);
    }

    public void setSkin(Skin skin) {
        this.skin = skin;
        invalidate();
    }

    /** Puts the item at this index in the middle; with loop on, an index past either end wraps round. */
    @Override
    public void setSelection(int index) {
        if (!hasData()) return;
        int size = wheelData.size();
        if (loop) {
            // Wraps into 0 to size-1 and moves to a multiple of size near the middle of the int
            // range. E.g. size 5, index -1, wheel size 3: wrapped 4, base 1073741820, top
            // 1073741823, middle 1073741824, and 1073741824 % 5 = 4.
            int wrapped = ((index % size) + size) % size;
            int base = Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2) % size;
            super.setSelection(base + wrapped - wheelSize / 2);
        } else {
            // The index goes to the top row, so the middle row is index plus wheelSize/2, which
            // itemIndex subtracts again; e.g. size 10, index 12 is clamped to 9.
            super.setSelection(Math.max(0, Math.min(index, size - 1)));
        }
        if (wheelAdapter != null) wheelAdapter.setSelectedIndex(getCurrentPosition());
        // Posted so the colours are set after the list lays out the rows for the new selection.
        post(this::highlightCenter);
    }

    /** The index in the wheel data of the item in the middle row. */
    public int getCurrentPosition() {
        if (!hasData()) return 0;
        return itemIndex(centerListPosition());
    }

    private int centerListPosition() {
        int first = getFirstVisiblePosition();
        View top = getChildAt(0);
        // A top row more than half scrolled out no longer counts, e.g. height 60 and top -40: 40 >
        // 30, so the next row is first.
        if (top != null && top.getHeight() > 0 && -top.getTop() > top.getHeight() / 2) first++;
        return first + wheelSize / 2;
    }

    private int itemIndex(int listPosition) {
        int size = wheelData.size();
        // With loop on, the position modulo the size; otherwise the wheelSize/2 offset is removed
        // and the result clamped, e.g. position 1 with wheel size 3 gives index 0.
        return loop ? listPosition % size : Math.max(0, Math.min(listPosition - wheelSize / 2, size - 1));
    }

    private boolean hasData() {
        return wheelData != null && !wheelData.isEmpty();
    }

    /** Colours the middle row's name (tag 101 in the item views) as selected and the others as not. */
    private void highlightCenter() {
        // The child index of the middle row, which is compared with i below.
        int center = centerListPosition() - getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            View name = getChildAt(i).findViewWithTag(101);
            if (name instanceof TextView) {
                ((TextView) name).setTextColor(i == center ? ThemeColors.selectedTextColor : ThemeColors.unselectedTextColor);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (hasData() && wheelAdapter != null) {
            // One item view is measured with the list's width as its limit and any height, and its
            // height is taken as the row height for every row.
            View item = wheelAdapter.getView(wheelSize / 2, null, this);
            item.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            itemHeight = item.getMeasuredHeight();
            // For example, 48 px rows and a wheel size of 5 give a height of 240 px.
            setMeasuredDimension(getMeasuredWidth(), itemHeight * wheelSize);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (skin == Skin.Holo && itemHeight > 0) {
            // The lines frame the middle row, e.g. 48 px rows and a wheel size of 5 give lines at
            // 96 and 144; they are drawn after the children, so they sit over the rows.
            float top = itemHeight * (wheelSize / 2);
            canvas.drawLine(0, top, getWidth(), top, dividerPaint);
            canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, dividerPaint);
        }
    }
}
