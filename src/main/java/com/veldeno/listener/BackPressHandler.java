package com.veldeno.listener;

/**
 * Told by MainActivity about a back press before the default handling runs.
 */
public interface BackPressHandler {
    default void handleBackPress(boolean pressed) { onLoginDialogDismissed(pressed); }

    void onLoginDialogDismissed(boolean pressed);
}
