package com.veldeno.listener;

/**
 * Result of the friendly-name dialog: ok, the entered name and the dialog's source.
 */
public interface DialogSourceListener {
    void onFriendlyNameResult(boolean ok, String name, String source);
}
