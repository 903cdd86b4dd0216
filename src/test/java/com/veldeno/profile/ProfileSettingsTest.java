/*
 * Tests for the profile settings screen and the flows it opens: language, fingerprint, passcode
 * change, notification settings, profile edits, changing the mobile number, reset, terminate and
 * forgot-passcode. Each test signs in the same user through `openSettings`, whose stored passcode
 * is 1234. Sensitive actions are confirmed by typing that passcode into the passcode dialog, or by
 * a fingerprint once one is enabled. Reset and terminate both wipe the phone's sign-in, passcode,
 * flow step and stored services, which `assertWiped` checks. Only terminate also deletes the user
 * on the server. The default locale is saved and restored around each test.
 */
package com.veldeno.profile;

import android.app.KeyguardManager;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;
import com.veldeno.AppTest;
import com.veldeno.ExitTrap;
import com.veldeno.R;
import com.veldeno.cache.AccountServiceDao;
import com.veldeno.host.Host;
import com.veldeno.util.LocaleUtils;
import com.veldeno.util.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyStore;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile settings screen and the screens it opens. */
public class ProfileSettingsTest extends AppTest {

    /**
     * The signed-in user's number; the server's user record is looked up under it.
     */
    private static final String MOBILE = "0910000001";
    private Locale locale;

    @Before
    public void keepLocale() {
        // Saved before each test so `restoreLocale` can undo any locale the app sets.
        locale = Locale.getDefault();
    }

    /** The app sets the process's default locale; the next test starts in the host's own. */
    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    // ---- language ----

    @Test
    public void arabicRestartsTheAppInArabic() {
        openSettings();
        host.select("spinnerLanguage", "العربية");
        assertTrue(host.screen(), host.screen().startsWith("[dialog]\nChange Language\n"));
        SecurityManager previous = System.getSecurityManager();
        // Yes exits the app, and the exit is caught as `ExitTrap.Exit` with status 0. The previous
        // security manager is restored in finally.
        System.setSecurityManager(new ExitTrap());
        try {
            host.click("Yes");
            throw new AssertionError("the app did not exit");
        } catch (ExitTrap.Exit expected) {
            assertEquals(0, expected.status);
        } finally {
            System.setSecurityManager(previous);
        }
        // After `settle`, the relaunch lands on MainActivity alone. The stored index "0" and the
        // settings spinner both show Arabic.
        host.settle();
        assertEquals("[MainActivity]", host.stack().toString());
        assertEquals("0", LocaleUtils.getLanguageIndex(app()));
        host.click("More").click("txtSettings");
        assertEquals("العربية", ((Spinner) host.find("spinnerLanguage")).getSelectedItem());
        host.click("Privacy policy");
        assertTrue(host.screen(), host.screen().contains("سياسة الخصوصية"));
    }

    @Test
    public void answeringNoKeepsTheLanguage() {
        openSettings();
        // No closes the dialog, keeps English with index "1", and leaves the next pick to ask
        // again.
        host.select("spinnerLanguage", "العربية").click("No");
        assertNull(host.dialog());
        assertEquals("English", ((Spinner) host.find("spinnerLanguage")).getSelectedItem());
        assertEquals("1", LocaleUtils.getLanguageIndex(app()));
        host.select("spinnerLanguage", "العربية");
        assertTrue(host.screen(), host.screen().startsWith("[dialog]\nChange Language\n"));
    }

    // ---- fingerprint ----

    @Test
    public void enablesAndDisablesTheFingerprint() throws Exception {
        // With a finger enrolled, switching on asks for the passcode first and then a scan. A good
        // scan stores the success value and creates the FINGERPRINT_LTT_KEY alias.
        Host.enrolFingerprint();
        openSettings();
        host.click("switchFingerprint");
        passcode("1234");
        assertTrue(host.screen(), host.screen().contains(app().getString(R.string.fingerprint_scan_your_finger_text)));
        host.finger(true);
        assertNull(host.screen(), host.dialog());
        assertEquals("PROFILE_SETTING_FINGERPRINT_SUCCESS_VALUE", PrefStore.getLttString(app(), "PROFILE_SETTING_FINGERPRINT_KEY"));
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded, here with null, before `containsAlias` can be
        // queried.
        keys.load(null);
        assertTrue(keys.containsAlias("FINGERPRINT_LTT_KEY"));
        // Switching off needs no passcode or scan; it only stores the off value.
        host.click("switchFingerprint");
        assertFalse(((CompoundButton) host.find("switchFingerprint")).isChecked());
        assertEquals("PROFILE_SETTING_FINGERPRINT_OFF_VALUE", PrefStore.getLttString(app(), "PROFILE_SETTING_FINGERPRINT_KEY"));
    }

    @Test
    public void noEnrolledFingerOrThreeFailedScansLeaveItOff() {
        // The hardware is present and the lock screen is secure, but no finger is enrolled yet.
        // Switching on then only shows a toast.
        Host.fingerprints().setIsHardwareDetected(true);
        shadowOf(app().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        openSettings();
        host.click("switchFingerprint");
        assertEquals(app().getString(R.string.fingerprint_no_finger_configured), ShadowToast.getTextOfLatestToast());
        assertNull(host.dialog());
        assertFalse(((CompoundButton) host.find("switchFingerprint")).isChecked());

        Host.enrolFingerprint();
        host.click("switchFingerprint");
        passcode("1234");
        // Three failed scans close the dialog and leave the switch off, with the off value stored.
        for (int i = 0; i < 3; i++) host.finger(false);
        assertNull(host.screen(), host.dialog());
        assertFalse(((CompoundButton) host.find("switchFingerprint")).isChecked());
        assertEquals("PROFILE_SETTING_FINGERPRINT_OFF_VALUE", PrefStore.getLttString(app(), "PROFILE_SETTING_FINGERPRINT_KEY"));
    }

    // ---- passcode ----

    @Test
    public void changesThePasscode() {
        openSettings();
        host.click("Change passcode");
        // The current passcode goes into serialNumberEt, then the new one and its confirmation.
        // tvFinish submits.
        host.type("serialNumberEt", "1234").type("etNewPasscode", "5678").type("etConfirmPasscode", "5678").click("tvFinish");
        assertTrue(host.screen(), host.screen().contains("Your passcode has been changed successfully."));
        host.click("OK");
        // OK on the success dialog closes settings, back to MainActivity over SplashActivity.
        assertEquals("[MainActivity, SplashActivity]", host.stack().toString());
        assertEquals("5678", PrefStore.getLttString(app(), "PASSCODE_KEY"));
    }

    @Test
    public void aWrongCurrentPasscodeOrABadNewOneChangesNothing() {
        openSettings();
        host.click("Change passcode");
        host.type("serialNumberEt", "9999").type("etNewPasscode", "5678").type("etConfirmPasscode", "5678").click("tvFinish");
        // Each refusal puts its error on a different layout: a wrong current passcode on
        // redeemCouponInput, a 3-digit new one on tilNewPasscode, and a mismatch on
        // tilConfirmPasscode. The stored passcode stays 1234 throughout.
        assertEquals(app().getString(R.string.val_old_passcode_not_mtach_with_stored), error("redeemCouponInput"));
        host.type("serialNumberEt", "1234").type("etNewPasscode", "567").click("tvFinish");
        assertEquals(app().getString(R.string.error_new_passcode_length), error("tilNewPasscode"));
        host.type("etNewPasscode", "5678").type("etConfirmPasscode", "5679").click("tvFinish");
        assertEquals(app().getString(R.string.val_passcode_does_not_match), error("tilConfirmPasscode"));
        assertNull(host.dialog());
        assertEquals("1234", PrefStore.getLttString(app(), "PASSCODE_KEY"));
    }

    // ---- notification settings ----

    @Test
    public void opensTheAppsNotificationSettings() {
        openSettings();
        host.click("Notification settings");
        Intent settings = host.nextOutside();
        // The outside intent opens the system settings for this app's general_notifications
        // channel.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.veldeno", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("general_notifications", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    // ---- edit profile ----

    @Test
    public void editsTheNameAndEmail() {
        openEditProfile();
        assertTrue(host.screen(), host.screen().contains("Sara\nAli\nsara.ali@mail.example\n0910000001"));
        // Clicking the pencil starts editing, and clicking it again saves to the server and
        // PrefStore. Each saved field shows the updated toast.
        host.click("imgfnm").type("etFName", "Mona").click("imgfnm");
        assertEquals("Your profile was updated.", ShadowToast.getTextOfLatestToast());
        host.click("imgEmail").type("etEmail", "mona@mail.example").click("imgEmail");
        assertEquals("Mona", host.server.user(MOBILE).get("firstname").getAsString());
        assertEquals("mona@mail.example", host.server.user(MOBILE).get("email").getAsString());
        assertEquals("Mona", PrefStore.getLttString(app(), "PROFILE_FNM_KEY"));
        assertEquals("mona@mail.example", PrefStore.getLttString(app(), "PROFILE_EMAIL_KEY"));
    }

    @Test
    public void anEmptyNameOrAnInvalidEmailIsNotSaved() {
        openEditProfile();
        // A name of one space is refused like an empty one. imgfnmcross then cancels the edit so
        // the email can be tried.
        host.click("imgfnm").type("etFName", " ").click("imgfnm");
        assertEquals(app().getString(R.string.val_first_name), error("tilFName"));
        host.click("imgfnmcross");
        // An email of "mona@" gets an error dialog rather than an inline error, and the server and
        // PrefStore keep the old address.
        host.click("imgEmail").type("etEmail", "mona@").click("imgEmail");
        assertTrue(host.screen(), host.screen().startsWith("[dialog]\nError\nEnter a valid e-mail address."));
        assertEquals("Sara", host.server.user(MOBILE).get("firstname").getAsString());
        assertEquals("sara.ali@mail.example", host.server.user(MOBILE).get("email").getAsString());
        assertEquals("sara.ali@mail.example", PrefStore.getLttString(app(), "PROFILE_EMAIL_KEY"));
    }

    // ---- profile mobile number ----

    @Test
    public void changesTheProfileMobileNumberWithTheSmsCode() {
        openEditProfile();
        // Changing the number first asks for the passcode. It then sends an SMS code to the new
        // number and, once that SMS arrives, moves the server record and both stored numbers to
        // it.
        host.click("btnEditMobile");
        passcode("1234");
        host.type("etMobileNumber", "0930000009").click("Submit");
        assertEquals("VerifyVerificationCodeActivity", host.activity().getClass().getSimpleName());
        host.deliverSms("0930000009");
        assertTrue(host.screen(), host.screen().contains("Your mobile number was changed to 0930000009."));
        host.click("OK");
        assertEquals("0930000009", host.server.user("0930000009").get("mobile_number").getAsString());
        assertEquals("0930000009", PrefStore.getLttString(app(), "MOBILE_NUMBER_VERIFY_MOBILE_KEY"));
        assertEquals("0930000009", PrefStore.getLttString(app(), "PROFILE_MOBILE_KEY"));
        assertTrue(host.screen(), host.screen().contains("0930000009"));
    }

    @Test
    public void aNumberInUseOrAWrongCodeLeavesTheNumber() {
        openEditProfile();
        host.click("btnEditMobile");
        passcode("1234");
        // A number owned by another account is refused before any code is sent. A wrong code for a
        // free number creates no server user and keeps the old number.
        host.type("etMobileNumber", "0920000002").click("Submit");
        assertTrue(host.screen(), host.screen().contains("This mobile number belongs to another account."));
        host.click("OK").type("etMobileNumber", "0930000009").click("Submit");
        host.type("pinView", "000000");
        assertTrue(host.screen(), host.screen().contains("The verification code is not correct."));
        assertNull(host.server.user("0930000009"));
        assertEquals(MOBILE, PrefStore.getLttString(app(), "MOBILE_NUMBER_VERIFY_MOBILE_KEY"));
    }

    // ---- reset ----

    @Test
    public void resetWipesThisPhoneAndReturnsToWelcome() {
        signedIn(MOBILE, "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("1", "adsl1001", "6", "adslpass1", "1234");
        openSettings();
        // A wrong passcode keeps the dialog open with the mismatch message, and the one stored
        // service is still there.
        host.click("Reset mobile").click("Yes");
        passcode("9999");
        assertTrue(host.screen(), host.screen().contains(app().getString(R.string.val_old_passcode_not_mtach_with_stored)));
        assertEquals(1, new AccountServiceDao().getAll().size());
        passcode("1234");
        assertTrue(host.screen(), host.screen().contains("Operation completed successfully."));
        host.click("OK");
        assertEquals("[WelcomeActivity]", host.stack().toString());
        assertWiped();
        // Reset wipes only this phone; the server still has the user.
        assertNotNull("the profile stays on the server", host.server.user(MOBILE));
    }

    // ---- terminate ----

    @Test
    public void terminateDeletesTheProfile() {
        openSettings();
        host.click("Terminate").click("Yes");
        passcode("1234");
        assertTrue(host.screen(), host.screen().contains("Operation completed successfully."));
        host.click("OK");
        assertEquals("[WelcomeActivity]", host.stack().toString());
        // Terminate deletes the server user as well as wiping the phone.
        assertNull(host.server.user(MOBILE));
        assertWiped();
    }

    @Test
    public void terminateAfterTheFingerprint() {
        Host.enrolFingerprint();
        // With the fingerprint setting stored as enabled, terminate asks for a scan instead of the
        // passcode.
        PrefStore.putLttString(app(), "PROFILE_SETTING_FINGERPRINT_KEY", "PROFILE_SETTING_FINGERPRINT_SUCCESS_VALUE");
        openSettings();
        host.click("Terminate").click("Yes");
        assertTrue(host.screen(), host.screen().contains(app().getString(R.string.fingerprint_scan_your_finger_terminate)));
        host.finger(true);
        assertNull(host.server.user(MOBILE));
        assertTrue(host.screen(), host.screen().contains("Operation completed successfully."));
    }

    @Test
    public void threeFailedScansFallBackToThePasscode() {
        Host.enrolFingerprint();
        PrefStore.putLttString(app(), "PROFILE_SETTING_FINGERPRINT_KEY", "PROFILE_SETTING_FINGERPRINT_SUCCESS_VALUE");
        openSettings();
        host.click("Reset mobile").click("Yes");
        // After three failed scans, the passcode dialog is offered in their place.
        for (int i = 0; i < 3; i++) host.finger(false);
        assertTrue(host.screen(), host.screen().startsWith("[dialog]\nEnter Passcode\n"));
        passcode("1234");
        assertTrue(host.screen(), host.screen().contains("Operation completed successfully."));
    }

    @Test
    public void aTerminateTheServerRefusesKeepsEverything() {
        openSettings();
        // An expired token makes the server refuse. The user stays on the server and the passcode
        // stays stored.
        PrefStore.putLttString(app(), "AUTH_TOKEN_KEY", "token-expired");
        host.click("Terminate").click("Yes");
        passcode("1234");
        assertTrue(host.screen(), host.screen().contains("Your session is no longer valid."));
        assertNotNull(host.server.user(MOBILE));
        assertEquals("1234", PrefStore.getLttString(app(), "PASSCODE_KEY"));
    }

    // ---- forgot passcode ----

    @Test
    public void forgotPasscodeResetsTheApp() {
        openSettings();
        // Forgot passcode skips the passcode and asks to reset the app; Yes and then OK wipe it.
        host.click("Reset mobile").click("Yes").click("dialogForgotPasscodeTv");
        assertTrue(host.screen(), host.screen().contains("Are you sure you want to reset the app?"));
        host.click("Yes").click("OK");
        assertEquals("[WelcomeActivity]", host.stack().toString());
        assertWiped();
    }

    @Test
    public void forgotPasscodeOnTheMobileNumberGateResetsTheApp() {
        openEditProfile();
        // The same forgot-passcode link on the number-change gate resets the app directly after
        // Yes.
        host.click("btnEditMobile").click("dialogForgotPasscodeTv").click("Yes");
        assertTrue(host.screen(), host.screen().contains("Operation completed successfully."));
        host.click("OK");
        assertEquals("[WelcomeActivity]", host.stack().toString());
        assertWiped();
    }

    // ---- helpers ----

    private void openSettings() {
        signedIn(MOBILE, "SIGNUP_FLOW_ADD_LATER_VALUE");
        host.launch();
        // The start pop-up does not always appear, so btnClose is clicked only when a dialog is
        // showing.
        if (host.dialog() != null) host.click("btnClose"); // the start pop-up
        host.click("More").click("txtSettings");
    }

    /** The profile of a user who signed up on this device (the server knows it by the id sent then). */
    private void openEditProfile() {
        // Set before `openSettings` so the stored device id is "device-0001" from the start.
        PrefStore.putLttString(app(), "MOBILE_IMEI_VERIFY_MOBILE_KEY", "device-0001");
        openSettings();
        host.click("Edit Profile");
    }

    private void passcode(String code) {
        // Types into the passcode dialog and confirms with OK; it serves both the passcode gates
        // and the reset and terminate checks.
        host.type("dialogPasscodeEt", code).click("OK");
    }

    private String error(String layout) {
        // `String.valueOf` turns an absent error into the text "null".
        return String.valueOf(((TextInputLayout) host.find(layout)).getError());
    }

    private void assertWiped() {
        assertEquals("", PrefStore.getLttString(app(), "AUTH_TOKEN_KEY"));
        assertEquals("", PrefStore.getLttString(app(), "PASSCODE_KEY"));
        assertEquals("", PrefStore.getFlowSignupString(app(), "SIGNUP_FLOW_KEY"));
        // Besides the three emptied values, no account service may remain in the local store.
        assertTrue(new AccountServiceDao().getAll().isEmpty());
    }

}
