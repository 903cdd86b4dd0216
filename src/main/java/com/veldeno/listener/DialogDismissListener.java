package com.veldeno.listener;

/**
 * Results of DialogHelper's dialogs. result is true for the first (OK/Yes) button; source is the
 * tag the caller gave the dialog.
 */
public interface DialogDismissListener {
    void onDismissed(boolean result);

    void onDismissedSource(boolean result, String source);

    /** Dialogs that carry the source of the step before them (e.g. the fingerprint prompt). */
    void onDismissedSourceWithPreviousDialogSource(boolean result, String source, String previousSource);
}
