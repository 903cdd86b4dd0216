/*
 * Robolectric tests that drive the sign-up screens through the inherited `host` and check each
 * step three ways: the activity now on top, values saved in PrefStore, and the records held by the
 * fake server at `host.server`. Most tests start with `toCodeScreen` or `toProfile`. These helpers
 * walk the screens from launch, so each test reaches its own step through the real flow rather
 * than seeded state. The passcode and add-later tests are the exception: they seed a signed-in
 * user with `signedIn` and a saved flow value, and the relaunch opens the matching screen.
 */
package com.veldeno;

import android.app.NotificationManager;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.veldeno.util.PrefStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The sign-up screens from Welcome to MainActivity, and the resume at the saved step. */
public class SignUpTest extends AppTest {

    /**
     * `code()` always reads the last SMS sent to this number, so any flow that relies on `code()`
     * must submit this number.
     */
    private static final String MOBILE = "0930000003";

    /**
     * Each `help` call opens that screen's help dialog, checks its text and dismisses it with OK,
     * so the walk proves every screen has help before moving on.
     */
    @Test
    public void newUserSignsUpReadingEachScreensHelp() {
        host.launch();
        help("Welcome. Sign up with your mobile number, then add your services");
        host.click("Sign up");
        help("Enter your 10-digit mobile number starting with 09.");
        host.type("etMobileNumber", MOBILE).click("Submit");
        help("Enter the 6-digit code we sent you by SMS.");
        host.type("pinView", code());
        // An empty email is passed, so the profile is accepted without one.
        profile("Lina", "Haddad", "");
        help("Choose a passcode of 4 to 8 digits");
        passcode("2468", "2468");
        // The screen after the passcode shows the same help text as Welcome; the Later button is
        // then what leads to MainActivity.
        help("Welcome. Sign up with your mobile number, then add your services");
        host.click("Later");
        assertScreen("MainActivity");
        assertEquals(MOBILE, host.server.user(MOBILE).get("mobile_number").getAsString());
    }

    // ---- the mobile number ----

    @Test
    public void mobileNumberRequestsACodeAndOpensTheCodeScreen() {
        toCodeScreen();
        // Submitting the number saves it and the device id under the verify keys, and opens the
        // code screen with the number and type 0 as intent extras.
        assertEquals(MOBILE, PrefStore.getLttString(app(), "MOBILE_NUMBER_VERIFY_MOBILE_KEY"));
        assertEquals("host-device-0001", PrefStore.getLttString(app(), "MOBILE_IMEI_VERIFY_MOBILE_KEY"));
        assertEquals(MOBILE, host.activity().getIntent().getStringExtra("EXTRA_MOBILE_PHONE"));
        assertEquals(0, host.activity().getIntent().getIntExtra("EXTRA_VERIFICATION_TYPE_KEY", -1));
        assertNotNull(host.server.lastSms(MOBILE));
    }

    /**
     * Each refused number leaves an inline error on the number field and sends no SMS; the number
     * with a dash instead gets its message in the screen text.
     */
    @Test
    public void wrongOrShortNumbersAreRefused() {
        host.launch().click("Sign up");
        assertNumberRefused("", "Please enter a mobile number.");
        // Five digits is too short; the next number has the right length but starts with 08.
        assertNumberRefused("09300", "Please enter a valid mobile number.");
        assertNumberRefused("0830000003", "The mobile number must start with 09.");
        // This value has ten characters, but one is a dash; it is refused with a message in the
        // screen text, and no SMS goes to it.
        host.type("etMobileNumber", "0930-00000").click("Submit");
        assertTrue(host.screen(), host.screen().contains("Enter a 10-digit mobile number starting with 09."));
        assertScreen("VerifyMobileNumberActivity");
        assertNull(host.server.lastSms("0930-00000"));
    }

    // ---- the code ----

    @Test
    public void theCodeArrivingBySmsConfirmsTheNumber() {
        toCodeScreen();
        // The delivered SMS fills the code by itself, with no typing. The stack then holds only
        // SignUpActivity, so the number and code screens are gone from it.
        host.deliverSms(MOBILE);
        assertScreen("SignUpActivity");
        assertEquals("SIGNUP_FLOW_VERIFICATION_CODE_VALUE", PrefStore.getFlowSignupString(app(), "SIGNUP_FLOW_KEY"));
        assertEquals("[SignUpActivity]", host.stack().toString());
    }

    @Test
    public void aWrongCodeIsRefusedAndTheResentCodeIsAccepted() {
        toCodeScreen();
        String right = code();
        // Flips only the first digit so the code stays six digits but is wrong: "012345" becomes
        // "112345", and "512345" becomes "012345".
        host.type("pinView", (right.charAt(0) == '0' ? "1" : "0") + right.substring(1));
        assertTrue(host.screen(), host.screen().startsWith("[dialog]\nError\nThe verification code is not correct."));
        host.click("OK");
        // A wrong code clears the pin field and leaves the sign-up flow value empty, so a relaunch
        // would not skip ahead.
        assertEquals("", ((EditText) host.find("pinView")).getText().toString());
        assertEquals("", PrefStore.getFlowSignupString(app(), "SIGNUP_FLOW_KEY"));
        // After a resend the code screen stays open, and `code()` picks up the new SMS because it
        // always reads the latest one.
        host.click("Resend code");
        assertEquals("VerifyVerificationCodeActivity", host.activity().getClass().getSimpleName());
        host.type("pinView", code());
        assertScreen("SignUpActivity");
    }

    // ---- the profile ----

    @Test
    public void theProfileSignsTheUserInAndGoesToThePasscode() {
        toProfile();
        // A complete profile signs the user in: the server's token is stored as the auth token,
        // and the profile fields are copied into PrefStore.
        profile("Lina", "Haddad", "lina@mail.example");
        assertScreen("ChoosePassCodeActivity");
        JsonObject user = host.server.user(MOBILE);
        assertEquals(user.get("token").getAsString(), PrefStore.getLttString(app(), "AUTH_TOKEN_KEY"));
        assertEquals("Lina", user.get("firstname").getAsString());
        assertEquals("Haddad", PrefStore.getLttString(app(), "PROFILE_LNM_KEY"));
        assertEquals("lina@mail.example", PrefStore.getLttString(app(), "PROFILE_EMAIL_KEY"));
        assertEquals(MOBILE, PrefStore.getLttString(app(), "PROFILE_MOBILE_KEY"));
        assertEquals("SIGNUP_FLOW_SIGNUP_VALUE", PrefStore.getFlowSignupString(app(), "SIGNUP_FLOW_KEY"));
    }

    /**
     * Three separate refusals on one screen: a missing first name, an email the screen rejects,
     * and a stopped server. None of them stores an auth token.
     */
    @Test
    public void aProfileWithoutNamesOrWithABadEmailOrWithoutAReplyStays() {
        toProfile();
        profile("", "Haddad", "");
        assertEquals("Please enter your first name.", error("tilFName"));
        profile("Lina", "Haddad", "lina@mail");
        assertEquals("Please enter a valid email address.", error("tilEmail"));
        // With the server stopped, submitting a valid profile shows the no-connection toast and
        // stays on SignUpActivity.
        host.server.stop();
        profile("Lina", "Haddad", "");
        assertEquals("No internet connection. Please check your connection and try again.", ShadowToast.getTextOfLatestToast());
        assertScreen("SignUpActivity");
        assertEquals("", PrefStore.getLttString(app(), "AUTH_TOKEN_KEY"));
    }

    /**
     * Relaunching reads the saved flow step. After the code is verified it reopens SignUpActivity;
     * after the profile it opens ChoosePassCodeActivity.
     */
    @Test
    public void aRelaunchResumesAtTheSavedStep() {
        toProfile();
        host.launch();
        assertScreen("SignUpActivity");
        profile("Lina", "Haddad", "");
        host.launch();
        assertScreen("ChoosePassCodeActivity");
    }

    // ---- the passcode ----

    @Test
    public void thePasscodeIsStoredAndLeadsToAddLater() {
        // `signedIn` seeds a user whose flow is at the signup value, so the launch lands on the
        // passcode screen.
        signedIn("0910000001", "SIGNUP_FLOW_SIGNUP_VALUE");
        host.launch();
        // Eight digits, the top of the 4 to 8 range, is accepted, and the flow moves to the
        // passcode value.
        passcode("24681357", "24681357");
        assertScreen("WelcomeAddLaterActivity");
        assertEquals("24681357", PrefStore.getLttString(app(), "PASSCODE_KEY"));
        assertEquals("SIGNUP_FLOW_PASS_CODE_VALUE", PrefStore.getFlowSignupString(app(), "SIGNUP_FLOW_KEY"));
    }

    @Test
    public void passcodesThatBreakTheRuleAreRefused() {
        signedIn("0910000001", "SIGNUP_FLOW_SIGNUP_VALUE");
        // The stored passcode is cleared first, so the empty check at the end proves that none of
        // the refused attempts saved anything.
        PrefStore.putLttString(app(), "PASSCODE_KEY", "");
        host.launch();
        passcode("", "");
        assertEquals("Please enter a new passcode.", error("tilNewPasscode"));
        // "123" is too short and "12a4" holds a letter; both get the same message, and the value
        // is passed as the assertion message.
        for (String wrong : new String[]{"123", "12a4"}) {
            passcode(wrong, wrong);
            assertEquals(wrong, "The passcode must be 4 to 8 digits.", error("tilNewPasscode"));
        }
        passcode("2468", "2469");
        assertEquals("The passcodes do not match.", error("tilConfirmPasscode"));
        assertScreen("ChoosePassCodeActivity");
        assertEquals("", PrefStore.getLttString(app(), "PASSCODE_KEY"));
    }

    // ---- add a service now or later ----

    @Test
    public void laterOpensMainActivityOnProducts() {
        // With the flow at the passcode value, the launch opens the add-now-or-later screen. The
        // notification channel is expected to exist by the time that screen shows.
        signedIn("0910000001", "SIGNUP_FLOW_PASS_CODE_VALUE");
        host.launch();
        assertScreen("WelcomeAddLaterActivity");
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(app().getString(R.string.notification_channel)));
        host.click("Later");
        assertScreen("MainActivity");
        // Later opens MainActivity with action fromLater, moves the flow to the add-later value,
        // and leaves MainActivity as the only activity on the stack.
        assertEquals("fromLater", host.activity().getIntent().getAction());
        assertEquals("SIGNUP_FLOW_ADD_LATER_VALUE", PrefStore.getFlowSignupString(app(), "SIGNUP_FLOW_KEY"));
        assertEquals("[MainActivity]", host.stack().toString());
    }

    @Test
    public void addNowOpensMainActivityOnTheServiceTypes() {
        signedIn("0910000001", "SIGNUP_FLOW_PASS_CODE_VALUE");
        // Add services now also moves the flow to the add-later value. It differs from Later by
        // the fromAddNow action, the DO_NOT_SHOW_POPUPS extra and the service-type list on screen.
        host.launch().click("Add services now");
        assertScreen("MainActivity");
        assertEquals("fromAddNow", host.activity().getIntent().getAction());
        assertTrue(host.activity().getIntent().getBooleanExtra("DO_NOT_SHOW_POPUPS", false));
        assertEquals("SIGNUP_FLOW_ADD_LATER_VALUE", PrefStore.getFlowSignupString(app(), "SIGNUP_FLOW_KEY"));
        assertTrue(host.screen(), host.screen().contains("Select Service Type"));
    }

    // ---- helpers ----

    private void toCodeScreen() {
        host.launch().click("Sign up").type("etMobileNumber", MOBILE).click("Submit");
        assertScreen("VerifyVerificationCodeActivity");
    }

    private void toProfile() {
        toCodeScreen();
        host.type("pinView", code());
        assertScreen("SignUpActivity");
    }

    /**
     * Fills the three fields in order and presses Sign up. Empty strings are typed as given, so a
     * field can be cleared on purpose.
     */
    private void profile(String first, String last, String email) {
        host.type("etFName", first).type("etLName", last).type("etEmail", email).click("Sign up");
    }

    private void passcode(String passcode, String confirmation) {
        host.type("etNewPasscode", passcode).type("etConfirmPasscode", confirmation).click("Finish");
    }

    /**
     * Besides the inline error, checks that the app stays on the number screen and that the server
     * sent no SMS to that exact string.
     */
    private void assertNumberRefused(String number, String message) {
        host.type("etMobileNumber", number).click("Submit");
        assertEquals(message, error("tilMobileNumber"));
        assertScreen("VerifyMobileNumberActivity");
        assertNull(host.server.lastSms(number));
    }

    /** The code of the server's last SMS to the number. */
    private String code() {
        // Takes the first six digits that follow a colon and a space: an SMS ending "code: 482913"
        // yields "482913". The test fails if there is no such match.
        Matcher m = Pattern.compile(": (\\d{6})").matcher(host.server.lastSms(MOBILE));
        assertTrue(m.find());
        return m.group(1);
    }

    private void help(String text) {
        host.click("Need help?");
        assertTrue(host.screen(), host.screen().startsWith("[dialog]\nHelp\n" + text));
        host.click("OK");
    }

    /**
     * Returns null when the layout shows no error, so comparing against a message also covers the
     * case of no error at all.
     */
    private String error(String layoutId) {
        CharSequence error = ((TextInputLayout) host.find(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    private void assertScreen(String activity) {
        // The current screen text is the failure message, so a wrong-screen failure shows what was
        // shown.
        assertEquals(host.screen(), activity, host.activity().getClass().getSimpleName());
    }
}
