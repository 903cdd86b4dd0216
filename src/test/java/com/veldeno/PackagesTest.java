/*
 * Drives the service screens to change a package, re-order the current one and buy an extra
 * package, then checks both the screens and the subscriber state held by host.server. Taps on ids
 * use performClick followed by host.settle, and package cards are tapped through their
 * RecyclerView view holders. Failures are checked by the server's reason text; with the server
 * stopped, the SMS fallback hands a message with a fixed body to the messaging app. Extra-package
 * broadcasts are collected by listen, and the delayed refresh after a purchase runs by advancing
 * the main looper.
 */
package com.veldeno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.model.AccountService;
import com.veldeno.model.ExtraPackage;
import com.veldeno.wheel.adapter.CommonWheelAdapter;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Change a service's package, re-order the current one, buy an extra package. */
public class PackagesTest extends AppTest {

    // ---- change the package ----

    @Test
    public void changesThePackageAndTheServiceScreenShowsTheNewOne() {
        openHomeAdsl();
        tap("llbtnFourGLytChangePackage");
        assertEquals("SelectPackageFragment", top());
        // Each card shows speed, quota and price; the unlimited package shows ∞ as its quota.
        assertTrue(host.screen(), host.screen().contains("4Mb/s\n40GB\n30.000LYD\n8Mb/s\n80GB\n50.000LYD\nUnlimited\n\u221EGB\n"));
        // The first pay-as-you-go card; after confirmation the subscriber's package id becomes
        // 611.
        pick("rvPaygPackages", 0);
        host.click("tvConfirm").click("Yes");
        assertTrue(host.screen(), host.screen().contains("Your order has been submitted successfully."));
        host.click("OK");
        assertEquals("MonthlyNetPlanFragment", top());
        assertEquals("ADSL Pay as you go", text("txtFourGLytPackageName"));
        assertEquals("611", host.server.subscriber("adsl1001").get("package_id").getAsString());
    }

    @Test
    public void aPackageTheBalanceCannotPayStaysWithTheServersReason() {
        openHomeAdsl();
        tap("llbtnFourGLytChangePackage");
        host.click("tvConfirm");
        // Confirming before any card is picked only shows this message.
        assertTrue(host.screen(), host.screen().contains("Please select a package first."));
        host.click("OK");
        pick("rvMonthlyPackages", 0);
        host.click("tvConfirm").click("Yes");
        // The server's reason is shown, the screen stays, and the package id stays 602.
        assertTrue(host.screen(), host.screen().contains("Your balance is not enough: 30.000 LYD are needed."));
        assertEquals("SelectPackageFragment", top());
        assertEquals("602", host.server.subscriber("adsl1001").get("package_id").getAsString());
    }

    @Test
    public void aLostServiceShowsWhyItsPackageCannotChange() throws Exception {
        signedIn("0920000002", "SIGNUP_FLOW_ADD_LATER_VALUE");
        // The service is reported lost on the server before the app starts, so the change is
        // refused at once.
        post("0920000002", "/v1/account/services/4/claim-lost", "username=adsl1002&password=adslpass2&pin=2345");
        storeService("4", "adsl1002", "6", "adslpass2", "2345");
        host.launch().click("Shop ADSL");
        tap("btnWiMaxChangePackage");
        assertTrue(host.screen(), host.screen().contains("Not available while the service is reported lost."));
        assertEquals("PaygAccountFragment", top());
    }

    // ---- re-order the current package ----

    @Test
    public void reordersTheMonthlyPackage() {
        openMy4G();
        tap("dataMeterHolder");
        assertTrue(host.screen(), host.screen().contains("Do you want to re-order the 4G 30 GB package?"));
        host.click("Yes");
        assertTrue(host.screen(), host.screen().contains("Your order has been submitted successfully."));
        host.click("OK");
        // The re-order is charged to the credit balance, leaving 5.000.
        assertEquals("5.000", host.server.subscriber("0941234001").getAsJsonObject("balances").getAsJsonObject("credit").get("amount").getAsString());
        assertEquals("back on the dashboard, renewed", "AccountListFragment", top());
        assertTrue(host.screen(), host.screen().contains("5\nLYD\nQuota\n30\nGB"));
    }

    @Test
    public void aReorderTheBalanceCannotPayShowsTheReason() {
        openHomeAdsl();
        tap("dataMeterHolder");
        assertTrue(host.screen(), host.screen().contains("Your balance is not enough to renew this package."));
    }

    @Test
    public void aReorderWithNoReplyIsOfferedBySms() {
        openMy4G();
        // The server stops before the tap, so after Yes the app offers the SMS fallback.
        host.server.stop();
        tap("dataMeterHolder");
        host.click("Yes").click("Use SMS");
        assertEquals("9#640001#7890", sms());
    }

    // ---- buy an extra package ----

    @Test
    public void buysAnExtraPackageThatTheQuotaThenShows() {
        List<Intent> dashboard = listen("broadcast_extra_package_dashboard");
        openHomeAdsl();
        tap("llbtnFourGLytBuyExtra");
        // One step down on the wheel selects the 10GB package before Next.
        host.click("ivBuyExtraLimitPackageDown").click("txtAccountNext");
        assertTrue(host.screen(), host.screen().contains("buy an extra package of 10GB"));
        host.click("Yes").type("dialogPasscodeEt", "1234").click("OK");
        assertTrue(host.screen(), host.screen().contains("10 GB were added to your package."));
        host.click("OK");
        // The screen refreshes the service six seconds later and then closes.
        afterRefresh();
        assertEquals("MonthlyNetPlanFragment", top());
        assertEquals("90 GB", text("totalQuotaTv"));
        assertEquals("16.5 LYD", text("creditTv"));
        // The first broadcast is the screen's own, the second the dashboard's; the second carries
        // the refreshed quota.
        assertEquals("the screen's own, then the dashboard's on request 33", 2, dashboard.size());
        assertEquals("90", dashboard.get(1).<AccountService>getParcelableExtra("DATA").getPackageQuota());
    }

    @Test
    public void aWrongPasscodeBuysNothing() {
        openHomeAdsl();
        tap("llbtnFourGLytBuyExtra");
        // The default wheel choice is kept; 9999 does not match the stored 1234, so the passcode
        // dialog stays and no quota is added.
        host.click("txtAccountNext").click("Yes").type("dialogPasscodeEt", "9999").click("OK");
        assertNotNull(host.dialog());
        assertTrue(host.screen(), host.screen().contains(app().getString(R.string.val_old_passcode_not_mtach_with_stored)));
        assertEquals(0, host.server.subscriber("adsl1001").get("extra_quota_gb").getAsInt());
    }

    @Test
    public void anExtraPackageWithNoReplyIsOfferedBySmsAfterTheFingerprint() {
        fingerprintOn();
        openHomeAdsl();
        tap("llbtnFourGLytBuyExtra");
        host.server.stop();
        host.click("txtAccountNext").click("Yes");
        // A successful fingerprint takes the place of the passcode before the request fails.
        host.finger(true);
        host.click("Use SMS");
        assertEquals("2#610001#1234#5", sms());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void theWheelsPackageNamesKeepTheirSizeOnADenseScreenAndAnEmptyLoopingWheelHasNoRows() {
        openHomeAdsl();
        tap("llbtnFourGLytBuyExtra");
        assertEquals(app().getResources().getDimensionPixelSize(R.dimen.adapter_select_unlimited_text),
                ((TextView) host.find("item_name")).getTextSize(), 0.5f);
        CommonWheelAdapter empty = new CommonWheelAdapter(host.activity());
        empty.setLoop(true);
        // A looping wheel with no items reports zero rows.
        assertEquals("rows the wheel would ask for", 0, empty.getCount());
    }

    @Test
    public void anExtraPackageKeepsItsServiceThroughAnIntentExtra() {
        ExtraPackage offer = new ExtraPackage();
        offer.setId("1");
        offer.setAmount("5");
        offer.setPrice("5");
        offer.setServiceId("1");
        Bundle extras = new Bundle();
        extras.putParcelable("DATA", offer);
        Parcel parcel = Parcel.obtain();
        extras.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The class loader lets the Bundle rebuild ExtraPackage from the parcel; each of the four
        // fields must survive the round trip.
        Bundle read = parcel.readBundle(ExtraPackage.class.getClassLoader());
        ExtraPackage back = read.getParcelable("DATA");
        assertEquals("1/5/5/1", back.getId() + "/" + back.getAmount() + "/" + back.getPrice() + "/" + back.getServiceId());
    }

    // ---- helpers ----

    private void openHomeAdsl() {
        open("0910000001", "1", "adsl1001", "6", "adslpass1", "1234", "Home ADSL");
    }

    private void openMy4G() {
        open("0910000001", "2", "0941234001", "10", "", "7890", "My 4G");
    }

    private void open(String mobile, String id, String login, String type, String password, String pin, String card) {
        signedIn(mobile, "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService(id, login, type, password, pin);
        host.launch().click(card);
    }

    /** The buy-extra screen refreshes the service 6 s after the purchase, then closes. */
    private void afterRefresh() {
        // Moves the main looper clock forward so that the delayed refresh runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        host.settle();
    }

    /** The text of the SMS the app handed to the messaging app. */
    private String sms() {
        Intent sms = host.nextOutside();
        // The SMS goes to a fixed short number, and only its body differs between flows.
        assertEquals("sms:1415", sms.getDataString());
        return sms.getStringExtra("sms_body");
    }

    private static List<Intent> listen(String action) {
        List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        // The list fills as broadcasts arrive, so callers read it after the flow.
        return got;
    }

    private String top() {
        return screen().getClass().getSimpleName();
    }


    private void tap(String id) {
        // Clicks the view found by id directly, then lets queued work run.
        find(id).performClick();
        host.settle();
    }

    /** Taps the package card at this position of a package list. */
    private void pick(String list, int position) {
        ((RecyclerView) find(list)).findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
    }
}
