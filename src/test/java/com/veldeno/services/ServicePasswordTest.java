/*
 * Checks the ADSL service's password change and reset against the local store and the fake
 * server's subscriber record. Both start from the settings' password pop-up and a warning, then
 * the passcode or the fingerprint. A reset also asks for the PIN; its new password arrives by SMS
 * and is saved on UpdateAccountPinPasswordFragment. Each refusal must leave adslpass1 in both
 * places.
 */
package com.veldeno.services;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Change a service's password; reset it, confirming with the stored PIN. */
public class ServicePasswordTest extends SettingsTest {

    private String serverPassword() {
        return subscriber("adsl1001").get("password").getAsString();
    }

    @Test
    public void changeStoresTheNewPasswordHereAndOnTheServer() {
        adslSettings();
        passwordMenu("Change");
        host.click("Yes");
        passcode();
        host.type("edtOldPass", "adslpass1").type("edtNewPass", "newpass22").type("etConfirmPassword", "newpass22")
                .click("txtSave");
        assertOnScreen("Your password has been changed successfully.");
        host.click("OK");

        assertEquals("AccountSettingsFragment", topScreen());
        assertEquals("newpass22", stored("1").getServicePassword());
        assertEquals("newpass22", serverPassword());
    }

    @Test
    public void changeNeedsEveryFieldMatchingNewOnesAndTheRightOldPassword() {
        adslSettings();
        passwordMenu("Change");
        host.click("Yes");
        passcode();
        // Fields are retyped one at a time, so each message comes from the one error left. The
        // order is: missing old password, different confirmation, a confirmation differing only in
        // case, then a wrong old password.
        host.type("edtNewPass", "newpass22").type("etConfirmPassword", "newpass22").click("txtSave");
        assertOnScreen("Please enter your current password.");
        host.type("edtOldPass", "adslpass1").type("etConfirmPassword", "newpass23").click("txtSave");
        assertOnScreen("The passwords do not match.");
        host.type("etConfirmPassword", "NewPass22").click("txtSave");
        assertOnScreen("The passwords do not match.");
        host.type("edtOldPass", "adslpass9").type("etConfirmPassword", "newpass22").click("txtSave");
        assertOnScreen("The old password is not correct.");

        assertEquals("adslpass1", stored("1").getServicePassword());
        assertEquals("adslpass1", serverPassword());
    }

    @Test
    public void resetSendsANewPasswordBySmsWhichTheUserThenSaves() {
        fingerprintOn();
        adslSettings();
        passwordMenu("Reset");
        host.click("Yes");
        host.finger(true);
        host.type("etPinCode", "1234").click("tvSubmit");
        assertOnScreen("Your password has been reset successfully.");
        String sms = host.server.lastSms("0910000001");
        // The new password is the last space-separated word of the SMS, and the server must
        // already hold it.
        String password = sms.substring(sms.lastIndexOf(' ') + 1);
        assertEquals(password, serverPassword());
        host.click("OK");

        assertEquals("UpdateAccountPinPasswordFragment", topScreen());
        host.type("etPassword", password).type("etPinCode", "1234").click("tvSave").click("OK");
        assertEquals("AccountSettingsFragment", topScreen());
        assertEquals(password, stored("1").getServicePassword());
    }

    @Test
    public void resetSendsTheTypedPinForTheServerToCheck() throws Exception {
        adslSettings();
        // The server's PIN becomes 4321 while the stored one stays 1234. The typed 1234 passes the
        // local check, so only the server can refuse it.
        post(USER, "/v1/account/services/1/change-pincode", // the PIN changed on another phone
                "username=adsl1001&password=adslpass1&pin=1234&old_pin_code=1234&new_pin_code=4321");
        passwordMenu("Reset");
        host.click("Yes");
        passcode();
        host.type("etPinCode", "1234").click("tvSubmit");

        assertOnScreen("The PIN code of this service is not correct.");
        assertEquals("adslpass1", serverPassword());
    }

    @Test
    public void resetNeedsTheStoredPinAndOfflineGoesBySms() {
        adslSettings();
        passwordMenu("Reset");
        host.click("Yes");
        passcode();
        // 4321 differs from the stored 1234, so the app refuses it before the server's password
        // changes.
        host.type("etPinCode", "4321").click("tvSubmit");
        assertOnScreen("The PIN code does not match.");
        assertEquals("adslpass1", serverPassword());
        host.click("ivAccountBack");

        host.offline(true);
        passwordMenu("Reset");
        host.click("Use SMS").click("Yes");
        passcode();
        // Offline, the reset goes by SMS. The composed text carries the SMS account 610001 and the
        // PIN 1234, and the stored password is unchanged.
        assertEquals("3#610001#1234", composedSms());
        assertEquals("adslpass1", stored("1").getServicePassword());
    }
}
