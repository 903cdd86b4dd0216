package com.veldeno.listener;

/**
 * Whether a fingerprint can be used (hardware, secure lock screen, enrolled finger), with the
 * source the helper was created for. Callers invoke onFingerprintAvailability.
 */
public interface FingerprintListener {
    default void onFingerprintAvailability(boolean available, String source) { onFingerprintChecked(available, source); }

    default void onFingerprintChecked(boolean available, String source) { onFingerprintPromptRequested(available, source); }

    default void onFingerprintPromptRequested(boolean available, String source) { showFingerprintPrompt(available, source); }

    default void showFingerprintPrompt(boolean available, String source) { }
}
