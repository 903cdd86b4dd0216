package com.veldeno.listener;

/**
 * A row that reacts to being picked up and dropped while dragging.
 */
public interface ItemTouchViewHolder {
    void onItemSelected(int position);

    default void onItemDeselected(int fromPosition, int toPosition) { onItemReleased(fromPosition, toPosition); }

    void onItemReleased(int fromPosition, int toPosition);
}
