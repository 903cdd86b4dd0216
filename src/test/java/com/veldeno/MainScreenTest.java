/*
 * Tests MainActivity by the fragment that getCurrentFragment reports after tab taps, a rotation,
 * entry-intent actions and activity results. Start pop-ups are checked against their seeded texts
 * and paused by a last-display day that shownDaysAgo shifts in Paper storage. The update dialog
 * follows the minimum version set on host.server, and a push message is checked through the posted
 * notification. Tests that must not meet a pop-up start the activity with DO_NOT_SHOW_POPUPS, so
 * the first dialog on screen is not a pop-up.
 */
package com.veldeno;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veldeno.model.AccountService;
import com.veldeno.model.PopupModel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import io.paperdb.Paper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: its tabs and entry intents, the start pop-ups, the update prompt, pushes. */
public class MainScreenTest extends AppTest {

    /**
     * Pop-up texts from the seeded data; their order in the dialog shows which pop-ups are up.
     */
    private static final String DAILY = "See the offer", WEEKLY = "Nights are free";

    private String shownFragment() {
        // Compared by simple class name, so renaming a fragment class breaks these assertions.
        return ((MainActivity) host.activity()).getCurrentFragment().getClass().getSimpleName();
    }

    private Intent main(String action) {
        // A null action is allowed and gives a plain start.
        return new Intent(app(), MainActivity.class).setAction(action);
    }

    @Test
    public void everyTabOpensItsScreen() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        host.launch();
        host.click("btnClose");
        assertEquals("AccountListFragment", shownFragment());
        String[][] tabs = {{"Products", "ProductsFragment"}, {"Offers", "PromotionsListFragment"},
                {"More", "MoreFragment"}, {"My Accounts", "AccountListFragment"}};
        for (String[] tab : tabs) {
            host.click(tab[0]);
            assertEquals(tab[1], shownFragment());
            // Each tab's screen begins with the tab's own label.
            assertTrue(host.screen(), host.screen().startsWith(tab[0]));
        }
    }

    @Test
    public void afterARotationTheShownTabStaysSelected() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        host.launch();
        host.click("btnClose");
        host.click("More");
        // The recreation may bring back a start pop-up, which is closed only if it is there.
        host.activity().recreate();
        host.settle();
        if (host.dialog() != null) host.click("btnClose");
        assertEquals("MoreFragment", shownFragment());
        host.click("My Accounts");
        assertEquals("AccountListFragment", shownFragment());
    }

    @Test
    public void entryIntentsChooseTheScreen() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        // Each action chooses the first fragment: fromLater shows Products, fromAddNow shows
        // account type selection with no dialog and goes back to the account list, and
        // fromChoosePass with open_notification shows notifications.
        host.start(main("fromLater").putExtra("DO_NOT_SHOW_POPUPS", true));
        assertEquals("ProductsFragment", shownFragment());
        host.start(main("fromAddNow").putExtra("DO_NOT_SHOW_POPUPS", true));
        assertEquals("SelectAccountTypeFragment", shownFragment());
        assertNull(host.dialog());
        host.back();
        assertEquals("AccountListFragment", shownFragment());
        host.start(main("fromChoosePass").putExtra("open_notification", true).putExtra("DO_NOT_SHOW_POPUPS", true));
        assertEquals("NotificationFragment", shownFragment());
    }

    @Test
    public void extraPackageResultIsHandedOnWithTheStoredService() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("1", "adsl1001", "6", "adslpass1", "1234");
        host.start(main(null).putExtra("DO_NOT_SHOW_POPUPS", true));
        List<AccountService> received = new ArrayList<>();
        // The receiver is registered after start, so only the broadcast caused by the result below
        // is counted.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getParcelableExtra("DATA"));
            }
        }, new IntentFilter("broadcast_extra_package_dashboard"));
        AccountService returned = new AccountService();
        returned.setId("1");
        // The returned service carries only its id, yet the broadcast one has the stored friendly
        // name, so the activity takes the stored service with that id.
        shadowOf(host.activity()).callOnActivityResult(33, Activity.RESULT_OK, new Intent().putExtra("DATA", returned));
        host.settle();
        assertEquals(1, received.size());
        assertEquals("Home ADSL", received.get(0).getFriendlyName());
    }

    @Test
    public void startPopupOpensThePromotedOfferInTheCatalog() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("1", "adsl1001", "6", "adslpass1", "1234");
        host.launch();
        // With a stored service both pop-ups show, the weekly one above the daily one.
        assertTrue(host.screen(), host.screen().startsWith("[dialog]\n" + WEEKLY + "\n" + DAILY + "\n"));
        host.click(DAILY);
        assertEquals("PromotionsCatalogActivity", host.activity().getClass().getSimpleName());
        assertEquals(101, host.activity().getIntent().getIntExtra("promotion_id_key", 0));
        host.back();
        // Back from the catalog lands on the offers list.
        assertEquals("PromotionsListFragment", shownFragment());
    }

    @Test
    public void popupsShowAgainOnlyAfterTheirDailyOrWeeklyPause() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("1", "adsl1001", "6", "adslpass1", "1234");
        host.launch();
        host.click("btnClose");
        host.launch();
        // Both pop-ups were already shown today.
        assertNull("shown again the same day", host.dialog());
        // Two days later only the daily pop-up is due; the "[screen]" marker right after its text
        // shows it is alone.
        shownDaysAgo(2);
        host.launch();
        assertTrue(host.screen(), host.screen().startsWith("[dialog]\n" + DAILY + "\n[screen]"));
        host.click("btnClose");
        // The shift adds to the earlier one, nine days in all, so the weekly pop-up is due again.
        shownDaysAgo(7);
        host.launch();
        assertTrue(host.screen(), host.screen().startsWith("[dialog]\n" + WEEKLY + "\n" + DAILY + "\n"));
    }

    @Test
    public void userWithoutServicesSeesOnlyPopupsForAllUsers() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        host.launch();
        // Without a stored service only the daily pop-up appears.
        assertTrue(host.screen(), host.screen().startsWith("[dialog]\n" + DAILY + "\n[screen]"));
    }

    private static void shownDaysAgo(int days) {
        ArrayList<PopupModel> stored = Paper.book().read("POPUPS_DOCUMENT_KEY");
        // Lowering the stored Julian day by n makes each pop-up look as if it was last shown n
        // days earlier.
        for (PopupModel p : stored) p.setLastDisplayDayInJulian(p.getLastDisplayDayInJulian() - days);
        Paper.book().write("POPUPS_DOCUMENT_KEY", stored);
    }

    @Test
    public void updatePromptOffersOrForcesTheUpdateByItsLevel() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        // With 1.1.0 the dialog offers "Next time"; with 2.0.0 that button is gone and back does
        // not close the dialog.
        host.server.setMinVersion("1.1.0");
        host.start(main(null).putExtra("DO_NOT_SHOW_POPUPS", true));
        assertTrue(host.screen(), host.screen().startsWith("[dialog]\nUpdate available\n"));
        host.click("Next time");
        assertNull(host.dialog());

        host.server.setMinVersion("2.0.0");
        host.start(main(null).putExtra("DO_NOT_SHOW_POPUPS", true));
        assertTrue(host.screen(), host.screen().startsWith("[dialog]\nUpdate available\n"));
        assertNull(host.find("Next time"));
        host.back();
        assertTrue("a forced update cannot be dismissed", host.dialog().isShowing());
        host.click("Update");
        // Update hands a market URI for the app's package to the system.
        assertEquals("market://details?id=com.veldeno", host.nextOutside().getDataString());
    }

    @Test
    public void pushMessagePostsANotificationThatOpensTheNotifications() throws Exception {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        host.pushMessage("Bill ready", "Your March bill is ready."); // the user taps its notification

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        // The custom content view is inflated so that its title and message views can be read.
        View shown = posted.get(0).contentView.apply(app(), null);
        assertEquals("Bill ready", ((TextView) shown.findViewById(R.id.titleTv)).getText().toString());
        assertEquals("Your March bill is ready.", ((TextView) shown.findViewById(R.id.messageTv)).getText().toString());
        assertEquals("MainActivity", host.activity().getClass().getSimpleName());
        // A start pop-up may cover the notifications screen after the tap.
        if (host.dialog() != null) host.click("btnClose");
        assertEquals("NotificationFragment", shownFragment());
        assertFalse(host.screen().isEmpty());
    }
}
