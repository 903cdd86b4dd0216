/*
 * Base adapter for a wheel-style list. Without loop, getCount adds visibleItems - 1 blank rows
 * around the items so the first and last items can reach the centre, and getView maps list
 * positions to item indices and hides the padding. With loop, the count is Integer.MAX_VALUE and
 * positions wrap with modulo. Subclasses supply only createItemView for a real item index.
 * selectable and selectedIndex decide the one row isEnabled accepts.
 */
package com.veldeno.wheel.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.veldeno.wheel.util.CollectionUtils;

import java.util.List;

/**
 * <p>抽象Wheel适配器</p>
 */
public abstract class WheelAdapter<T> extends BaseAdapter {

    protected List<T> items = null;
    protected boolean loop = false;
    protected int visibleItems = 3;
    protected boolean selectable = false;
    /**
     * Stored as an item index, not a list position; -1 means none.
     */
    private int selectedIndex = -1;

    @Override
    public final int getCount() {
        if (loop && !CollectionUtils.isEmpty(items)) {
            // Loop mode with items reports an effectively endless list. Positions are mapped back
            // to items with modulo.
            return Integer.MAX_VALUE;
        } else {
            // visibleItems / 2 blank rows come before the items and the rest follow. For example,
            // 5 items with visibleItems 3 give 7 rows: row 0 blank, rows 1-5 are items 0-4, and
            // row 6 is blank.
            return !CollectionUtils.isEmpty(items) ? items.size() + visibleItems - 1 : 0;
        }
    }

    /**
     * 判断是否可点击，如果不可点击，ListView的Divider线不显示
     */
    @Override
    public boolean areAllItemsEnabled() {
        return !selectable;
    }

    public final WheelAdapter setSelectable(boolean selectable) {
        // Notifies the list only when the flag actually changes, as setLoop does too.
        if (selectable != this.selectable) {
            this.selectable = selectable;
            super.notifyDataSetChanged();
        }
        return this;
    }

    /**
     * 选中的位置
     */
    public final void setSelectedIndex(int selectedIndex) {
        // Does not notify the list, so the new index takes effect at the next refresh.
        this.selectedIndex = selectedIndex;
    }

    public final WheelAdapter setItems(List<T> items) {
        this.items = items;
        // Always notifies, even when the same list instance is passed again.
        super.notifyDataSetChanged();
        return this;
    }

    public final WheelAdapter setLoop(boolean loop) {
        if (loop != this.loop) {
            this.loop = loop;
            super.notifyDataSetChanged();
        }
        return this;
    }

    public final WheelAdapter setVisibleItems(int visibleItems) {
        this.visibleItems = visibleItems;
        super.notifyDataSetChanged();
        return this;
    }

    @Override
    public final T getItem(int position) {
        // Reduces any position modulo the item count, so position 7 with 5 items gives item 2.
        // Returns null when there are no items.
        return !CollectionUtils.isEmpty(items) ? items.get(position % items.size()) : null;
    }

    @Override
    public final long getItemId(int position) {
        // The id is the item index, or the raw position when the list is null or empty.
        return !CollectionUtils.isEmpty(items) ? position % items.size() : position;
    }

    /**
     * 创建ItemView
     */
    protected abstract View createItemView(int position, View convertView, ViewGroup parent);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int showPosition;
        if (loop) {
            // In loop mode, position 12 with 5 items shows item 2.
            showPosition = position % items.size();
        } else {
            if (position < visibleItems / 2 || position >= visibleItems / 2 + items.size()) {
                showPosition = -1;

            } else {
                // Without loop and with visibleItems 3, position 1 shows item 0.
                showPosition = position - visibleItems / 2;
            }
        }
        View itemView;
        if (showPosition == -1) {
            // Padding rows are still built with item 0 so a real row view exists for recycling,
            // and are then made invisible below.
            itemView = createItemView(0, convertView, parent);
        } else {
            itemView = createItemView(showPosition, convertView, parent);
        }
        if (!loop) {
            if (showPosition == -1) {
                // INVISIBLE, unlike GONE, keeps the row's height, so the wheel spacing is
                // preserved.
                itemView.setVisibility(View.INVISIBLE);
            } else {
                //重用不设置可见的话，占位也会是隐藏状态
                itemView.setVisibility(View.VISIBLE);
            }
        }
        return itemView;
    }

    @Override
    public boolean isEnabled(int position) {
        // In loop mode, the enabled row is any position whose item index equals selectedIndex.
        // Without loop, it is selectedIndex shifted past the leading padding; for example,
        // visibleItems 3 and selectedIndex 2 give position 3.
        if (selectable) {
            if (loop) {
                if (position % items.size() == selectedIndex) {
                    return true;
                }
            } else {
                if (position == selectedIndex + visibleItems / 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both notify methods are final and deprecated; the setters above call the superclass versions
     * directly.
     */
    @Deprecated
    @Override
    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Deprecated
    @Override
    public final void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
    }
}
