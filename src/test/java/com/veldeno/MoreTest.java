/*
 * Walks the More tab and the screens it leads to, checking each screen by the fragment class that
 * getCurrentFragment reports and going back to More after each. Notifications are compared with
 * two seeded entries whose order shows the newest first, and a top-up adds one labelled Today.
 * About compares the installed version with the minimum that host.server reports, number by
 * number, and a stopped server gives a toast or an error dialog. Contact us is checked by the
 * intents handed to the system, which nextOutside returns.
 */
package com.veldeno;

import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The More tab and what it leads to: notifications, About and the version check, Contact us. */
public class MoreTest extends AppTest {

    /**
     * Two seeded notifications, the first newer than the second.
     */
    private static final String[] NOTIFICATIONS = {"Maintenance on the fiber network on Friday from 02:00 to 04:00.",
            "New: scan your voucher to top up."};

    @Test
    public void moreLeadsToEachOfItsScreens() {
        openMore();
        // Each pair is a tap target, given as id or label, and the fragment it must show.
        String[][] rows = {{"ivNotification", "NotificationFragment"}, {"Settings", "ProfileSettingFragment"},
                {"About", "AboutMyLttFragment"}, {"Contact Us", "ContactUsFragment"}};
        for (String[] row : rows) {
            host.click(row[0]);
            assertEquals(row[1], shown());
            host.back();
            assertEquals("MoreFragment", shown());
        }
        // Both pages open PrivacyPolicyActivity, told apart only by the "id" string extra.
        String[][] pages = {{"Privacy policy", "7"}, {"Terms and conditions", "8"}};
        for (String[] page : pages) {
            host.click(page[0]);
            assertEquals("PrivacyPolicyActivity", host.activity().getClass().getSimpleName());
            assertEquals(page[1], host.activity().getIntent().getStringExtra("id"));
            host.back();
        }
        assertEquals("MoreFragment", shown());
    }

    // ---- notifications ----

    @Test
    public void eachBellShowsTheNotificationsNewestFirst() {
        openMore();
        // The bell has the id ivSetting on My Accounts and Products and ivNotification on Offers
        // and More.
        String[][] bells = {{"My Accounts", "ivSetting"}, {"Products", "ivSetting"}, {"Offers", "ivNotification"},
                {"More", "ivNotification"}};
        for (String[] bell : bells) {
            host.click(bell[0]).click(bell[1]);
            assertEquals(bell[0], "NotificationFragment", shown());
            String screen = host.screen();
            int newest = screen.indexOf(NOTIFICATIONS[0] + "\n"), older = screen.indexOf(NOTIFICATIONS[1] + "\n");
            // newest > 0 needs the text to be found and to come after the screen heading.
            assertTrue(screen, newest > 0 && older > newest);
            host.back();
        }
    }

    @Test
    public void aNotificationOfTodayIsLabelledToday() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("1", "adsl1001", "6", "adslpass1", "1234");
        // A top-up here creates a fresh notification for the list.
        host.launch().click("action_top_up").click("Home ADSL");
        host.type("dialogVoucherEt", "1111222233334").click("OK").click("Done");
        while (host.dialog() != null) host.click("btnClose");
        host.click("ivSetting");
        String screen = host.screen();
        // The new notification comes first, labelled Today with a 12-hour time, and the newer
        // seeded entry follows directly.
        assertTrue(screen, screen.matches("(?s).*\nNotifications\nVoucher top-up: 10\\.000 \\(Home ADSL\\)\n"
                + app().getString(R.string.today) + ",\\d\\d:\\d\\d [AP]M\n" + NOTIFICATIONS[0] + "\n.*"));
    }

    @Test
    public void notificationGroupsBoundAgainKeepOneDividerEach() {
        openMore();
        host.click("ivNotification");
        assertOneDividerEachAfterRebind((RecyclerView) find("rvNotification"), R.id.rvInnerNotification);
    }

    @Test
    public void withoutAReplyNotificationsShowAnError() {
        openMore();
        // With the server stopped, the notifications request fails and the generic API error is
        // shown.
        host.server.stop();
        host.click("ivNotification");
        assertTrue(host.screen(), host.screen().startsWith("[dialog]\nError\n" + app().getString(R.string.api_error)));
    }

    // ---- About and the version check ----

    @Test
    public void aboutShowsTheInstalledVersionIsTheLatest() {
        openMore();
        host.click("About");
        // The installed version matches the server's, so no update button or loader remains.
        assertEquals("1.0.52", text("txtVersion"));
        assertEquals(app().getString(R.string.youreRunningLatestVersion), text("versionStatusTxt"));
        assertFalse(visible("updateBtn"));
        assertFalse(visible("versionLoader"));
    }

    @Test
    public void anOlderServerVersionIsNoUpdateANewerOneOffersTheStore() {
        openMore();
        // 1.0.40 is older than the installed 1.0.52 and 1.0.53 is newer; only the newer one offers
        // the store link.
        host.server.setMinVersion("1.0.40");
        host.click("About");
        assertEquals(app().getString(R.string.youreRunningLatestVersion), text("versionStatusTxt"));
        host.back();
        host.server.setMinVersion("1.0.53");
        host.click("About");
        assertEquals(app().getString(R.string.newVersionAvailable), text("versionStatusTxt"));
        host.click("updateBtn");
        assertEquals("https://play.google.com/store/apps/details?id=com.veldeno", opened());
    }

    @Test
    public void versionsCompareNumberByNumber() {
        openMore();
        host.server.setMinVersion("2.0.0");
        host.click("About");
        assertEquals(app().getString(R.string.newVersionAvailable), text("versionStatusTxt"));
        host.back();
        // Compared as numbers, 0 < 1 in the first part makes 0.9.100 older despite its long last
        // part.
        host.server.setMinVersion("0.9.100");
        host.click("About");
        assertEquals(app().getString(R.string.youreRunningLatestVersion), text("versionStatusTxt"));
    }

    @Test
    public void withoutAReplyTheVersionCheckSaysSo() {
        openMore();
        host.server.stop();
        host.click("About");
        // A failed check gives a toast and hides the status text and the loader.
        assertEquals(app().getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
        assertFalse(visible("versionStatusTxt"));
        assertFalse(visible("versionLoader"));
    }

    // ---- Contact us ----

    @Test
    public void contactUsOpensTheWebsiteFacebookAndMail() {
        openMore();
        host.click("Contact Us").click("Website");
        assertEquals("https://www.provider.example/", opened());
        host.click("Facebook");
        assertEquals("https://www.facebook.com/ExampleProvider", opened());
        host.click("Email support");
        Intent mail = host.nextOutside();
        assertEquals("mailto:support@isp.example", mail.getDataString());
        // The mail intent uses a mailto URI and the app name as subject.
        assertEquals(app().getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void withTheFacebookAppThePageOpensInIt() {
        // With the Facebook app installed, the page opens as an app link whose form depends on the
        // installed versionCode; the second install replaces the first with a lower code.
        facebookApp(3002850);
        openMore();
        host.click("Contact Us").click("Facebook");
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/ExampleProvider", opened());
        facebookApp(3002849);
        host.click("Facebook");
        assertEquals("fb://page/ExampleProvider", opened());
    }

    // ---- helpers ----

    private void openMore() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        host.launch().click("btnClose").click("More");
    }

    private String shown() {
        return ((MainActivity) host.activity()).getCurrentFragment().getClass().getSimpleName();
    }

    private boolean visible(String id) {
        // A view counts as visible when host.find returns it for the id.
        return host.find(id) != null;
    }

    /** The web page (or app link) the app last asked the system to open. */
    private String opened() {
        Intent intent = host.nextOutside();
        // Every link here must be a plain ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static void facebookApp(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.facebook.katana";
        info.versionCode = versionCode;
        // The package is registered with the given versionCode in the shadow package manager.
        shadowOf(app().getPackageManager()).installPackage(info);
    }
}
