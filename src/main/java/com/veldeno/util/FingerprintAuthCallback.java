/*
 * Runs a fingerprint scan through FingerprintManager and turns its success and failure callbacks
 * into FingerprintResultListener calls carrying the stored user name. authenticate starts a scan
 * and cancel stops it through the same CancellationSignal.
 */
package com.veldeno.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;

import com.veldeno.listener.FingerprintResultListener;

public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
    private Context context;
    private FingerprintResultListener listener;
    private CancellationSignal cancellationSignal;
    private String userName;

    public FingerprintAuthCallback(Context context, FingerprintResultListener listener, String userName) {
        this.context = context;
        this.listener = listener;
        this.userName = userName;
    }

    public void authenticate(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {

        // A new signal is made on each call, so cancel affects only the latest scan; because it is
        // made before the permission check, cancel has a signal even when no scan started.
        cancellationSignal = new CancellationSignal();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            // Without the permission no scan starts and the listener is never called.
            return;
        }
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void cancel() {
        if (this.cancellationSignal != null) {
            this.cancellationSignal.cancel();
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {

    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
    }

    @Override
    public void onAuthenticationFailed() {
        // This runs for each unrecognized finger while scanning continues, so the listener may get
        // several false results before a true one.
        if (listener != null) {
            listener.onFingerprintResult(false, userName);
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (listener != null) {
            listener.onFingerprintResult(true, userName);
        }
    }
}
