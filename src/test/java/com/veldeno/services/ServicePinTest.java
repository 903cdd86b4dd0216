/*
 * Checks the 4G service's PIN change against the local store and the fake server, and the SMS
 * fallback when the server stops. Also covers how the fingerprint gate hands over to the passcode.
 * typePins opens the PIN screen and fills all three fields; each test then saves, or retypes and
 * saves again.
 */
package com.veldeno.services;

import android.content.Context;

import com.veldeno.R;
import com.veldeno.util.PrefStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Change a service's PIN. */
public class ServicePinTest extends SettingsTest {

    /** The PIN screen of the 4G service, through the warning and the passcode, with these PINs typed in. */
    private void typePins(String oldPin, String newPin, String confirmPin) {
        lteSettings();
        host.click("rlChangePinCode").click("Yes");
        passcode();
        host.type("etOldPin", oldPin).type("etNewPin", newPin).type("etConfirmPin", confirmPin);
    }

    private String serverPin() {
        return subscriber("0941234001").get("pin").getAsString();
    }

    @Test
    public void changeStoresTheNewPinHereAndOnTheServer() {
        typePins("7890", "4321", "4321");
        host.click("txtSave");
        assertOnScreen("Your PIN code has been changed successfully.");
        host.click("OK");

        assertEquals("AccountSettingsFragment", topScreen());
        assertEquals("4321", stored("2").getService_pin());
        assertEquals("4321", serverPin());
    }

    @Test
    public void changeNeedsMatchingNewPinsAndTheRightOldPin() {
        typePins("7890", "4321", "4322");
        // Mismatched new PINs are caught first. The second save fixes the confirmation but makes
        // the old PIN wrong.
        host.click("txtSave");
        assertOnScreen("The PIN code does not match.");
        host.type("etOldPin", "7891").type("etConfirmPin", "4321").click("txtSave");
        assertOnScreen("The old PIN is not correct.");

        assertEquals("7890", stored("2").getService_pin());
        assertEquals("7890", serverPin());
    }

    @Test
    public void withTheServerUnreachableTheChangeGoesBySms() {
        typePins("7890", "4321", "4321");
        host.server.stop();
        host.click("txtSave").click("Use SMS");

        // The SMS carries the SMS account 640001, the old PIN 7890 and the new PIN 4321, while the
        // stored PIN stays 7890.
        assertEquals("4#640001#7890#4321", composedSms());
        assertEquals("7890", stored("2").getService_pin());
    }

    @Test
    public void choosingThePasscodeDuringTheFingerprintScanEndsTheScan() {
        fingerprintOn();
        lteSettings();
        host.click("rlChangePinCode").click("Yes");
        host.click(app().getString(R.string.enter_passcode_dialog_title));
        // host.finger throws IllegalStateException when no scan is under way. The catch does not
        // take fail's AssertionError, so the test fails if the scan still runs.
        try {
            host.finger(true);
            fail("the sensor still scans beside the passcode:\n" + host.screen());
        } catch (IllegalStateException noScanUnderWay) {
            // the sensor no longer waits for a finger
        }
        passcode();
        assertEquals("PinCodeFragment", topScreen());
    }

    @Test
    public void aDeviceWithoutAFingerprintServiceAsksForThePasscode() {
        PrefStore.putLttString(app(), "PROFILE_SETTING_FINGERPRINT_KEY", "PROFILE_SETTING_FINGERPRINT_SUCCESS_VALUE");
        // The fingerprint preference is on, but Robolectric reports no fingerprint service. The
        // app shows the not-supported toast and falls back to the passcode.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        lteSettings();
        host.click("rlChangePinCode").click("Yes");
        assertEquals(app().getString(R.string.fingerprint_device_not_support), ShadowToast.getTextOfLatestToast());
        passcode();
        assertEquals("PinCodeFragment", topScreen());
    }
}
