package com.veldeno.listener;

/**
 * A tap on a slider page, by list index.
 */
public interface AdapterListener {
    default void onItemClick(int position) { onAdvertiseClick(position); }

    void onAdvertiseClick(int position);
}
