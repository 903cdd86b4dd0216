package com.veldeno.listener;

/**
 * The delete button of a connected-device row, by position.
 */
public interface DeviceDeleteListener {
    default void onDeleteClick(int position) { showDeleteConfirm(position); }

    void showDeleteConfirm(int position);
}
