package com.veldeno.listener;

/**
 * Result of one fingerprint scan (false for each rejected finger), with the source the helper was
 * created for. Callers invoke onFingerprintResult.
 */
public interface FingerprintResultListener {
    default void onFingerprintResult(boolean success, String source) { onPasscodeDialogResult(success, source); }

    default void onPasscodeDialogResult(boolean success, String source) { onFingerprintOrResetResult(success, source); }

    default void onFingerprintOrResetResult(boolean success, String source) { onSourceRepeated(success, source); }

    default void onSourceRepeated(boolean success, String source) { }
}
