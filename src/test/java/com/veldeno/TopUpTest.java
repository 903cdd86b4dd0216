/*
 * Tests for topping up a stored service's balance with a 13-digit voucher. The voucher can be
 * typed into the voucher dialog, filled from a camera picture of a QR code, or rebuilt from a
 * damaged card's serial with unreadable digits marked X. When the server is unreachable and SMS is
 * enabled, it is sent by SMS instead. Each test seeds a user with `signedIn` and a service with
 * `storeService`. It then checks the shown balance and, through `used`, which service login the
 * fake server recorded against the voucher.
 */
package com.veldeno;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.veldeno.host.Host;
import com.veldeno.util.PrefStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Top up with a voucher, typed, scanned or by its serial when damaged, or by SMS when offline. */
public class TopUpTest extends AppTest {

    // ---- a voucher ----

    @Test
    public void aTypedVoucherTopsUpTheServicePickedOnTheDashboard() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("1", "adsl1001", "6", "adslpass1", "1234");
        host.launch().click("action_top_up").click("Home ADSL");
        host.type("dialogVoucherEt", "1111222233334").click("OK");
        // The shown balance goes from 25.5 (the untouched value in the refusal test) to 35.5 after
        // this 10.000 voucher.
        assertShown("Your balance was topped up with 10.000 LYD.");
        host.click("Done").back();
        assertShown("35.5");
        assertEquals("adsl1001", used("1111222233334"));
    }

    @Test
    public void aServicePickedAfterAnotherSendsOnlyItsOwnLogin() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        // The 4G service gets a stored PIN and the ADSL one none. Picking 4G, cancelling and then
        // picking ADSL must credit only the ADSL login.
        storeService("2", "0941234001", "10", "", "7890");
        storeService("1", "adsl1001", "6", "adslpass1", ""); // no PIN stored for it
        host.launch().click("action_top_up").click("My 4G").click("Cancel").click("Home ADSL");
        host.type("dialogVoucherEt", "1111222233334").click("OK");
        assertShown("Your balance was topped up with 10.000 LYD.");
        assertEquals("adsl1001", used("1111222233334"));
    }

    @Test
    public void aScannedVoucherTopsUpTheServiceOnItsScreen() {
        open("Home ADSL");
        // Camera permission is granted before the picture arrives. The decoded QR text fills the
        // voucher field, and the user still confirms with OK.
        host.click("llbtnFourGLytTopUp").click("Scan QR code").answerPermissions(true);
        host.camera(Host.qrPicture("5555666677778"));
        assertEquals("5555666677778", ((TextView) host.find("dialogVoucherEt")).getText().toString());
        host.click("OK").click("Done");
        // This voucher is worth 20: 25.5 + 20 gives the 45.5 shown.
        assertEquals("45.5 LYD", text("creditTv"));
        assertEquals("adsl1001", used("5555666677778"));
    }

    @Test
    public void aPictureWithoutACodeFillsNoVoucher() {
        open("Home ADSL");
        host.click("llbtnFourGLytTopUp").click("Scan QR code").answerPermissions(true);
        // A blank 240x240 picture holds no QR code. The invalid_qr toast shows, no voucher dialog
        // opens, and the activity stack is unchanged.
        host.camera(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888));
        assertEquals(app().getString(R.string.invalid_qr), ShadowToast.getTextOfLatestToast());
        assertNull(host.dialog());
        assertEquals("[MainActivity, SplashActivity]", host.stack().toString());
    }

    @Test
    public void shortUsedAndUnknownVouchersAreRefused() {
        open("Home ADSL");
        host.click("llbtnFourGLytTopUp");
        // Both an empty value and an 8-digit one get the 13-digit message, so that check runs
        // before any server call.
        for (String voucher : new String[]{"", "11112222"}) {
            host.type("dialogVoucherEt", voucher).click("OK");
            assertShown("The voucher number must be 13 digits.");
        }
        host.type("dialogVoucherEt", "1212343456567").click("OK");
        assertShown("This voucher was already used.");
        host.click("OK").click("llbtnFourGLytTopUp").type("dialogVoucherEt", "1111222233330").click("OK");
        assertShown("This voucher number is not valid.");
        host.click("OK");
        // After the used and unknown vouchers the balance is still 25.5, and the valid voucher
        // shows as unused.
        assertEquals("25.5 LYD", text("creditTv"));
        assertEquals("", used("1111222233334"));
    }

    @Test
    public void offlineTheTopUpGoesBySmsOnlyWhileSmsIsEnabled() {
        open("Home ADSL");
        host.server.stop();
        // With the server stopped, OK offers SMS, and the outside intent goes to number 1415. Its
        // body joins fields with #; the last two are the stored PIN and the voucher.
        host.click("llbtnFourGLytTopUp").type("dialogVoucherEt", "5555666677778").click("OK").click("Use SMS");
        Intent sms = host.nextOutside();
        assertEquals("sms:1415", sms.getDataString());
        assertEquals("1#610001#1234#5555666677778", sms.getStringExtra("sms_body"));
        // Once the stored SMS flag is "false", the same steps show sms_not_enable, and no outside
        // intent is started.
        PrefStore.putLttString(app(), "sms_is_enable", "false");
        host.click("llbtnFourGLytTopUp").type("dialogVoucherEt", "5555666677778").click("OK");
        assertShown(app().getString(R.string.sms_not_enable));
        host.click("OK");
        assertNull(host.nextOutside());
    }

    // ---- a damaged voucher ----

    @Test
    public void aDamagedVoucherTopsUpBySerialWithUnreadableDigits() {
        signedIn("0920000002", "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("4", "adsl1002", "6", "adslpass2", "2345");
        host.launch().click("Shop ADSL").click("btnAdslTopUp").click("Damaged voucher?");
        host.type("serialNumberEt", "2201000000029").type("pinView", "55556666");
        // Two X clicks mark two unreadable digits. The server still matches the full voucher, so
        // the two X positions stand for the 77.
        host.click("xBtn").click("xBtn").type("pinView", "55556666XX778").click("submitBtn");
        assertShown("Your balance was topped up with 20.000 LYD.");
        host.click("Done");
        // The same 20 voucher moves this second user's ADSL balance to 28.25, so it started at
        // 8.25.
        assertEquals("28.25", text("tvBalance"));
        assertEquals("adsl1002", used("5555666677778"));
    }

    @Test
    public void atMostTheAllowedDigitsCanBeMarkedUnreadable() {
        open("Home ADSL");
        host.click("llbtnFourGLytTopUp").click("Damaged voucher?");
        host.type("serialNumberEt", "2302000000037").type("pinView", "9999");
        // After four X clicks the code reads 9999XXXX. The X button is then gone and the too-many
        // message shows, so four is the most allowed here.
        for (int i = 0; i < 4; i++) host.click("xBtn");
        assertEquals("9999XXXX", ((TextView) host.find("pinView")).getText().toString());
        assertNull("no more X", host.find("xBtn"));
        assertShown("Too many unknown digits");
    }

    @Test
    public void anOldSerialIsSentToTheWebsite() {
        open("Home ADSL");
        host.click("llbtnFourGLytTopUp").click("Damaged voucher?");
        // For this serial, submit is enabled while the digit field is disabled. Submitting and
        // then pressing OK opens the website instead of topping up, and the voucher stays unused.
        host.type("serialNumberEt", "2105000000061");
        assertTrue(host.find("submitBtn").isEnabled());
        assertFalse("no digits asked for", host.find("pinView").isEnabled());
        host.click("submitBtn").click("OK");
        assertEquals("https://vrs.isp.example", host.nextOutside().getDataString());
        assertEquals("", used("7777000011112"));
    }

    // ---- helpers ----

    /** User 0910000001 with service 1 stored, on that service's screen. */
    private void open(String card) {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("1", "adsl1001", "6", "adslpass1", "1234");
        // The start pop-up has to be closed with btnClose before the service card can be clicked.
        host.launch().click("btnClose").click(card); // the start pop-up first
    }

    private void assertShown(String text) {
        assertTrue(host.screen(), host.screen().contains(text));
    }

    /** The login of the service that used the voucher on the server, "" if unused. */
    private String used(String voucher) {
        // Reads the used_by field of the server's voucher record.
        return host.server.voucher(voucher).get("used_by").getAsString();
    }
}
