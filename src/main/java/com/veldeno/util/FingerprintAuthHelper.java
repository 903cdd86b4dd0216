/*
 * Sets up fingerprint login on Android 6.0 and later. checkFingerprintAvailability checks for
 * hardware, a secure lock screen and enrolled fingers, and reports the outcome to a
 * FingerprintListener. startAuthentication creates a keystore key, initializes an AES cipher with
 * it, and hands the scan to a FingerprintAuthCallback that reports to the
 * FingerprintResultListener. checkFingerprintAvailability must run first, because it is the only
 * place fingerprintManager is assigned.
 */
package com.veldeno.util;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.veldeno.R;
import com.veldeno.fragments.ProfileSettingFragment;
import com.veldeno.listener.FingerprintResultListener;
import com.veldeno.listener.FingerprintListener;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class FingerprintAuthHelper {
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintAuthCallback authCallback;
    private Context context;
    private FingerprintResultListener listener;
    private FingerprintListener statusListener;
    private String userName;

    public FingerprintAuthHelper(Context context, FingerprintResultListener listener, String userName, FingerprintListener statusListener) {
        this.context = context;
        this.listener = listener;
        this.statusListener = statusListener;
        this.userName = userName;
    }


    /**
     * Generates an AES/CBC/PKCS7 key under a fixed alias in the Android keystore; the key can be
     * used only after user authentication. Failures are only printed, and keyStore may then stay
     * null, which makes initCipher throw internally and return false.
     */
    private void createKey() throws ProfileSettingFragment.FingerprintException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyStore.load(null);

                keyGenerator.init(new KeyGenParameterSpec.Builder("FINGERPRINT_LTT_KEY", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());

                keyGenerator.generateKey();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startAuthentication() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                createKey();
            } catch (ProfileSettingFragment.FingerprintException e) {
                e.printStackTrace();
            }
            // When the cipher cannot be initialized no scan starts and no listener is told.
            if (initCipher()) {
                cryptoObject = new FingerprintManager.CryptoObject(cipher);
                authCallback = new FingerprintAuthCallback(context, listener, userName);
                authCallback.authenticate(fingerprintManager, cryptoObject);
            }
        }
    }

    /**
     * Stops a scan that startAuthentication began; it then reports no result.
     */
    public void stopAuthentication() {
        if (authCallback != null) {
            authCallback.cancel();
        }
    }

    /**
     * Loads the key under the alias createKey used and initializes an encrypting cipher with it.
     * Any exception, including a missing or no longer valid key, returns false.
     */
    public boolean initCipher() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);

                keyStore.load(null);
                SecretKey key = (SecretKey) keyStore.
                        getKey("FINGERPRINT_LTT_KEY", null);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else return false;
    }

    @SuppressLint("ServiceCast")
    public void checkFingerprintAvailability() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            this.fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

            // The checks run in order and stop at the first failure. Each failure reports false
            // and shows its own toast; success reports true without a toast.
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                if (keyguardManager.isKeyguardSecure()) {
                    if (fingerprintManager.hasEnrolledFingerprints()) {
                        if (statusListener != null) {
                            statusListener.onFingerprintAvailability(true, userName);
                        }
                    } else {
                        if (statusListener != null) {
                            statusListener.onFingerprintAvailability(false, userName);
                        }
                        AppUtils.showToast(AppUtils.getStringSafe(context, R.string.fingerprint_no_finger_configured), context);
                    }
                } else {
                    if (statusListener != null) {
                        statusListener.onFingerprintAvailability(false, userName);
                    }
                    AppUtils.showToast(AppUtils.getStringSafe(context, R.string.fingerprint_enable_lock_screen), context);
                }
            } else {
                if (statusListener != null) {
                    statusListener.onFingerprintAvailability(false, userName);
                }
                AppUtils.showToast(AppUtils.getStringSafe(context, R.string.fingerprint_device_not_support), context);
            }
        } else {
            // Below Android 6.0 the result is the same as for missing hardware.
            if (statusListener != null) {
                statusListener.onFingerprintAvailability(false, userName);
            }
            AppUtils.showToast(AppUtils.getStringSafe(context, R.string.fingerprint_device_not_support), context);
        }
    }
}
