package com.veldeno.listener;

/**
 * The update/remove buttons of an invalid account card. edit is true for update, false for remove.
 */
public interface AccountActionListener {
    default void onAccountAction(int position, boolean edit) { onAccountEditOrDelete(position, edit); }

    void onAccountEditOrDelete(int position, boolean edit);
}
