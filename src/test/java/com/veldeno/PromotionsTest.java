/*
 * Tests cover a service's promotions and claiming one, the offers catalog and ordering from it for
 * one of the user's accounts, coupon redemption, and a few views and helpers used directly. Most
 * tests seed a signed-in user with stored services through shopAdsl or openBoth and walk the
 * screens by their visible text. They then read the stub server's subscriber record to check which
 * promotion ids were taken and what credit is left. Some tests skip the screens: one binds
 * PromotionsAdapter holders by hand, and one reaches into the server's private db field by
 * reflection to change the catalog entries it serves.
 */
package com.veldeno;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldeno.format.TimeUtils;
import com.veldeno.host.Host;
import com.veldeno.model.Promotion;
import com.veldeno.promotions.list.PromotionsAdapter;
import com.veldeno.shared.ListItem;
import com.veldeno.stubs.server.ApiServer;
import com.veldeno.ui.promotions.list.views.MeasuredMeter;
import com.veldeno.ui.promotions.list.views.ProgressText;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.junit.Test;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.format.DateTimeFormatter;

import java.util.Arrays;
import java.util.List;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A service's promotions and claiming one, the offers catalog, ordering from it, coupons. */
public class PromotionsTest extends AppTest {

    // ---- a service's promotions ----

    @Test
    public void aPromotionClaimedFromTheServiceShowsAsActive() {
        shopAdsl();
        host.click("promoPackageMainCardButton");
        assertShown("Available Offers\nWeekend 10 GB\n");
        // The test picks the offer, orders it, types 1234 as the passcode and confirms.
        host.click("Weekend 10 GB").click("Order now").type("dialogPasscodeEt", "1234").click("OK");
        assertShown("Weekend 10 GB is now active on Shop ADSL.");
        host.click("OK");
        assertShown("Active Offers\nWeekend 10 GB\n");
        // The server now records promotion 101 for this login.
        assertEquals("[101]", promotionsOf("adsl1002"));
        // Credit falls from the 8.250 that the refused-claim test finds unchanged to 3.250, so
        // this claim charged 5.000.
        assertEquals("3.250", credit("adsl1002"));
    }

    @Test
    public void aMonthlyPlanListsItsOffersAndOneComingSoonCannotBeOrderedYet() {
        signedIn("0920000002", "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("3", "ftth3001", "8", "ftthpass1", "4567");
        host.launch().click("btnClose").click("Office fiber");
        host.click("btnFourGLytDial");
        ((RecyclerView) host.find("recyclerView")).scrollToPosition(4);
        host.settle();
        assertShown("Coming Soon\nFiber boost 100 GB\n");
        host.click("Fiber boost 100 GB");
        assertShown("Available in");
        // A coming-soon offer shows a countdown, and its order button is disabled.
        assertFalse(host.find("orderPromotionBtn").isEnabled());
    }

    @Test
    public void aWrongPasscodeClaimsNothingAndARefusedClaimShowsWhy() {
        shopAdsl();
        host.click("promoPackageMainCardButton").click("Night unlimited").click("Order now");
        // 9999 is refused with the stored-passcode mismatch message, while 1234, the passcode the
        // other claims use, gets through.
        host.type("dialogPasscodeEt", "9999").click("OK");
        assertShown(app().getString(R.string.val_old_passcode_not_mtach_with_stored));
        host.type("dialogPasscodeEt", "1234").click("OK");
        // This offer costs 15.000 but the credit is 8.250, so the server refuses the claim and
        // gives the amount needed.
        assertShown("Your balance is not enough: 15.000 LYD are needed.");
        host.click("OK");
        // The refusal takes no promotion and leaves the credit untouched.
        assertEquals("[]", promotionsOf("adsl1002"));
        assertEquals("8.250", credit("adsl1002"));
    }

    @Test
    public void aTimeWindowAcrossMidnightHoldsUntilItsEndTheNextMorning() {
        // from a little after now, through midnight, until a little after now tomorrow
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        LocalTime now = LocalTime.now();
        // The start is three minutes ahead and the end two minutes ahead, so the start comes after
        // the end. The window therefore wraps past midnight and covers all but one minute of the
        // day. For example, at 14:00 it runs from 14:03 to 14:02 the next day, and 14:00 falls in
        // its after-midnight part.
        String start = now.plusMinutes(3).format(hhmm), end = now.plusMinutes(2).format(hhmm);
        assertTrue(start + "-" + end, TimeUtils.instance.isWithinRange(start, end));
        assertFalse(start + "-" + end, TimeUtils.instance.isOnPeak(start, end));
    }

    /** A row's holder bound again to the next row (as the list does while scrolling) looks as a fresh one does. */
    @Test
    public void aRowBoundAgainShowsOnlyWhatItsOwnPromotionHas() {
        // openBoth only provides a running activity whose context the hand-built adapter and
        // parent need.
        openBoth();
        LocalDateTime now = LocalDateTime.now();
        // This describes an expired promotion with yesterday's dates and reorder enabled; it is
        // used for row 0 and for the unlimited row 4.
        String expired = "status: 'expired', validDate: '" + at(now.minusDays(1)) + "', expireDate: '" + at(now.minusDays(1))
                + "', allowed_actions: {reorder: {enabled: true, reason: ''}}";
        String days = "days: ['saturday', 'sunday', 'monday', 'tuesday', 'wednesday', 'thursday', 'friday']";
        // The six rows form three pairs that share a view type: 0 and 1 of type 2, 2 and 3 of type
        // 1, 4 and 5 of type 3. In each pair the first row sets parts that the second row lacks.
        List<ListItem<?>> rows = Arrays.asList(
                new ListItem<>(promotion("{" + expired + "}"), 2),
                new ListItem<>(promotion("{}"), 2),
                new ListItem<>(promotion("{type: 'off-peak', offpeak: {" + days + ", start_time: '01:00:00', end_time: '07:00:00'}}"), 1),
                new ListItem<>(promotion("{}"), 1),
                // unlimited and expired, 3 minutes into its 4-minute window; then a limited one, 1 minute into it
                new ListItem<>(promotion("{" + expired + ", type: 'off-peak', value: -1, amount: '-1', offpeak: {" + days + ", " + window(now, 3) + "}}"), 3),
                new ListItem<>(promotion("{type: 'off-peak', offpeak: {" + days + ", " + window(now, 1) + "}}"), 3));
        // The click listener does nothing, because only the binding is under test.
        PromotionsAdapter adapter = new PromotionsAdapter(host.activity(), rows, item -> { });
        RecyclerView parent = new RecyclerView(host.activity());
        parent.setLayoutManager(new LinearLayoutManager(host.activity()));
        // first steps by two, so each pass handles one pair: 0/1, 2/3, 4/5.
        for (int first = 0; first < rows.size(); first += 2) {
            RecyclerView.ViewHolder reused = adapter.onCreateViewHolder(parent, rows.get(first).getType());
            RecyclerView.ViewHolder fresh = adapter.onCreateViewHolder(parent, rows.get(first).getType());
            // The reused holder is bound to the first row and then to the second, while the fresh
            // holder gets only the second. Any view state the first bind sets and the second bind
            // does not reset shows up as a difference in looks.
            adapter.onBindViewHolder(reused, first);
            adapter.onBindViewHolder(reused, first + 1);
            adapter.onBindViewHolder(fresh, first + 1);
            assertEquals(looks(fresh.itemView), looks(reused.itemView));
        }
    }

    // ---- the offers catalog, ordering from it ----

    @Test
    public void aGroupOfferFromTheCatalogIsOrderedForOneOfMyAccounts() {
        openBoth();
        host.click("Offers");
        assertShown("Weekend 10 GB\n10 GB extra data for 7 days on any internet service.\nGroup offer\nSummer offers\n");
        host.click("Summer offers");
        assertShown("Summer offers\nExtra data for internet services.\nData\nBalance\nSelect a service\nADSL\n4G LTE\nUnlimited\n15 LYD\n30 Days\n");
        host.click("Order now");
        assertShown("Select Account\nHome ADSL\nadsl1001\nMy 4G\n0941234001\n");
        host.click("My 4G").click("Order").type("dialogPasscodeEt", "1234").click("OK");
        assertShown("Night unlimited is now active on My 4G.");
        host.click("OK");
        assertEquals("[103]", promotionsOf("0941234001"));
        assertEquals("[101]", promotionsOf("adsl1001"));
    }

    @Test
    public void anOfferNoneOfMyAccountsCanTakeHasNoAccountToPick() {
        openBoth();
        host.click("Offers").click("Summer offers").click("Balance");
        assertShown("Libya phone\n20 LYD\n");
        host.click("Order now");
        assertShown(app().getString(R.string.whoops) + "\n" + app().getString(R.string.no_applicable_accounts_for_this_promo));
    }

    @Test
    public void anEndedOfferCannotBeOrderedAndOneComingSoonCountsDown() {
        openBoth();
        host.click("Offers");
        ((RecyclerView) host.find("recyclerView")).scrollToPosition(3);
        host.settle().click("Eid 5 GB");
        assertShown(app().getString(R.string.expired_label));
        assertFalse(host.find("orderPromotionBtn").isEnabled());
        host.back();
        ((RecyclerView) host.find("recyclerView")).scrollToPosition(2);
        host.settle().click("Fiber boost");
        assertShown("Available in");
        assertFalse(host.find("orderPromotionBtn").isEnabled());
    }

    @Test
    public void aGroupWithoutTabsATabWithoutServicesAndAnOfferWithoutProductsStillOpen() throws Exception {
        openBoth();
        JsonObject group = catalogEntry("Summer offers");
        // This empties the products of the group's second promotion in the server's live state, so
        // the Balance tab opens without its service picker.
        group.getAsJsonArray("promotions").get(1).getAsJsonObject().add("products", new JsonArray());
        host.click("Offers").click("Summer offers").click("Balance");
        assertShown("Extra balance for phone lines.");
        assertFalse(host.screen().contains("Select a service"));
        host.back();
        // The test removes the group's promotions and the offer's products, then reopens both.
        // Each must still show its title and stay on the catalog activity.
        group.remove("promotions");
        catalogEntry("Weekend 10 GB").remove("products");
        host.click("Summer offers");
        assertShown("Summer offers\n");
        host.back().click("Weekend 10 GB");
        assertShown("Weekend 10 GB\n");
        assertEquals("PromotionsCatalogActivity", host.activity().getClass().getSimpleName());
    }

    @Test
    public void theOfferStepsOnScreenStayWhenTheScreenIsRecreated() {
        openBoth();
        host.click("Offers").click("Summer offers").click("Order now");
        // The activity is recreated while the Select Account step is showing. That step must come
        // back with the same accounts, and back must still lead to the offer.
        host.activity().recreate();
        host.settle();
        assertShown("Select Account\nHome ADSL\nadsl1001\nMy 4G\n0941234001\n");
        host.back();
        assertShown("Summer offers\nExtra data for internet services.\n");
    }

    @Test
    public void anAccountRowShownAgainForAnotherAccountOrdersThatAccount() {
        openBoth();
        host.click("Offers").click("Summer offers").click("Order now").click("Home ADSL");
        RecyclerView rows = (RecyclerView) host.find("applicableServicesRV");
        // the expanded first row scrolls out and comes back for the second account
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(0);
        // This binds the holder from position 0, which is expanded for Home ADSL, to the second
        // account, as happens when a row scrolls out and back. It must come back collapsed.
        rows.getAdapter().bindViewHolder(row, 1);
        assertFalse(((ExpandableLayout) row.itemView.findViewById(R.id.expandableLayout)).isExpanded());
        host.settle().click("My 4G").click("Order").type("dialogPasscodeEt", "1234").click("OK");
        assertShown("Night unlimited is now active on My 4G.");
        // The order goes to the 4G login only, and the ADSL login keeps just its earlier 101.
        assertEquals("[103]", promotionsOf("0941234001"));
        assertEquals("[101]", promotionsOf("adsl1001"));
    }

    @Test
    public void theOfferTimeBarAndMeterFollowTheProgressTheyAreGiven() {
        ProgressText bar = new ProgressText(app());
        bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        bar.setMaxProgress(0.8f);
        // In right-to-left layout, a progress of 0.9 above the 0.8 maximum reads back as exactly
        // 0.8, since the delta is zero.
        bar.setProgress(0.9f);
        assertEquals(0.8f, bar.getProgress(), 0f);
        MeasuredMeter meter = new MeasuredMeter(app());
        meter.setLayoutParams(new ViewGroup.LayoutParams(100, 400));
        // The invalidated flag is cleared after sizing the meter, so that only setProgress can set
        // it again.
        shadowOf(meter).clearWasInvalidated();
        meter.setProgress(0.5f);
        assertTrue(shadowOf(meter).wasInvalidated());
    }

    // ---- a coupon ----

    @Test
    public void aScannedCouponOrdersItsOfferForAnAccountOnce() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("1", "adsl1001", "6", "adslpass1", "1234");
        // The camera permission is granted, and the camera then feeds a QR picture of the code.
        host.launch().click("btnClose").click("redeemCouponBtn").click("scan_btn").answerPermissions(true);
        host.camera(Host.qrPicture("NIGHTS2024"));
        host.click("Redeem");
        assertShown("Night unlimited\nUnlimited data every night from 1 to 7.\n");
        host.click("Order now").click("Home ADSL").click("Order").type("dialogPasscodeEt", "1234").click("OK");
        assertShown("Night unlimited is now active on Home ADSL.");
        host.click("OK");
        // After the order the coupon screens are gone, and only these two activities remain on the
        // stack.
        assertEquals("[MainActivity, SplashActivity]", host.stack().toString());
        // Promotion 103 is added beside the 101 the login already had.
        assertEquals("[101, 103]", promotionsOf("adsl1001"));
        assertEquals("25.500", credit("adsl1001"));
        // The server marks the coupon as used by the signed-in mobile, so the second redemption
        // below is refused.
        assertEquals("0910000001", host.server.coupon("NIGHTS2024").get("used_by").getAsString());
        host.click("redeemCouponBtn").type("serialNumberEt", "NIGHTS2024").click("Redeem");
        assertShown("This coupon was already used.");
    }

    @Test
    public void aCouponForAnOfferTheAccountAlreadyHasIsRefusedAndKept() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("1", "adsl1001", "6", "adslpass1", "1234");
        // The code is typed in lower case, while the server's record is read under its upper-case
        // key below.
        host.launch().click("btnClose").click("redeemCouponBtn").type("serialNumberEt", "welcome10").click("Redeem");
        host.click("Order now").click("Home ADSL").click("Order").type("dialogPasscodeEt", "1234").click("OK");
        assertShown("This promotion is already active on this service.");
        host.click("OK");
        // The order is refused, so the coupon's used_by stays empty and the coupon can still be
        // used.
        assertEquals("", host.server.coupon("WELCOME10").get("used_by").getAsString());
        assertEquals("[101]", promotionsOf("adsl1001"));
    }

    @Test
    public void shortUnknownUsedAndExpiredCouponsAreRefused() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("1", "adsl1001", "6", "adslpass1", "1234");
        host.launch().click("btnClose").click("redeemCouponBtn");
        // A five-character code gets the app's own string resource message. The longer codes below
        // get the server's wording, each closed with OK before the next one.
        host.type("serialNumberEt", "ABC12").click("Redeem");
        assertShown(app().getString(R.string.invalid_coupon_code_message));
        String[][] refusals = {{"NOSUCHCODE", "This coupon code is not valid."}, {"USEDCODE1", "This coupon was already used."},
                {"EID5GB2026", "This coupon has expired."}};
        for (String[] refusal : refusals) {
            host.type("serialNumberEt", refusal[0]).click("Redeem");
            assertShown(refusal[1]);
            host.click("OK");
        }
        // None of the refusals leaves the redeem screen.
        assertEquals("RedeemCouponActivity", host.activity().getClass().getSimpleName());
    }

    // ---- helpers ----

    /** User 0920000002 with the pay-as-you-go ADSL stored, on its screen. */
    private void shopAdsl() {
        signedIn("0920000002", "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("4", "adsl1002", "6", "adslpass2", "2345");
        host.launch().click("btnClose").click("Shop ADSL");
    }

    /** User 0910000001 with both services (ADSL and 4G) stored, on the dashboard. */
    private void openBoth() {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("1", "adsl1001", "6", "adslpass1", "1234");
        storeService("2", "0941234001", "10", "", "7890");
        host.launch().click("btnClose");
    }

    /** A limited quota promotion active for a week, as the server sends it, with the given fields changed. */
    private static Promotion promotion(String changes) {
        // The base promotion is valid for a week from now. Its JSON uses unquoted keys and single
        // quotes, which JsonParser accepts.
        String week = at(LocalDateTime.now().plusDays(7));
        JsonObject p = JsonParser.parseString("{id: 1, title: 'Offer', description: '', availability: {from: '2020-01-01 00:00:00', to: '" + week
                + "'}, validity: 7, type: 'quota', sms_code: 'P1', value: 10, cost: 5, image: '', validDate: '" + week + "', effectDate: '2020-01-01 00:00:00', expireDate: '"
                + week + "', amount: '2147483648', quota: '10737418240', status: 'active', allowed_actions: {reorder: {enabled: false, reason: 'Active.'}}}").getAsJsonObject();
        // Each top-level key in changes replaces the base key whole: a nested object such as
        // allowed_actions is swapped, not merged, and new keys like offpeak are added.
        JsonParser.parseString(changes).getAsJsonObject().entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
        return new Gson().fromJson(p, Promotion.class);
    }

    private static String at(LocalDateTime time) {
        return time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** A 4-minute off-peak window of which that many minutes have passed. */
    private static String window(LocalDateTime now, int passed) {
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm:ss");
        // Given passed minutes, the window starts that many minutes ago and ends 4 minus that many
        // minutes from now. For example, passed 3 gives now-3 to now+1.
        return "start_time: '" + now.minusMinutes(passed).format(time) + "', end_time: '" + now.plusMinutes(4 - passed).format(time) + "'";
    }

    /** What a row shows of the parts that only some promotions have. */
    private static String looks(View row) {
        StringBuilder looks = new StringBuilder();
        for (String id : new String[]{"offPeakPeriodTv", "subtitleTv", "reOrderOverLay", "countDownHolder", "measuredMeter", "startProgressText", "endProgressText"}) {
            // Ids are resolved by name at run time; views that this row's layout does not contain
            // are skipped.
            View view = row.findViewById(app().getResources().getIdentifier(id, "id", app().getPackageName()));
            if (view == null) continue;
            looks.append(id).append(view.getVisibility() == View.VISIBLE ? " shown" : " hidden");
            if (view instanceof ProgressText) {
                ProgressText bar = (ProgressText) view;
                // to a tenth: the current time moves on between the binds
                looks.append(' ').append(Math.round(bar.getProgress() * 10) / 10f).append(" of ").append(bar.getMaxProgress()).append(" '").append(bar.getCurrentProgressText()).append('\'');
            }
            looks.append('\n');
        }
        return looks.toString();
    }

    /** The server's own catalogue entry of that name (its state, not a copy), to change what it answers. */
    private JsonObject catalogEntry(String name) throws Exception {
        // This reads ApiServer's private db field by reflection and returns the live JSON entry,
        // so any edit changes what the server answers later.
        Field db = ApiServer.class.getDeclaredField("db");
        db.setAccessible(true);
        for (JsonElement e : ((JsonObject) db.get(host.server)).getAsJsonArray("promotion_catalog")) {
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) return e.getAsJsonObject();
        }
        // A name with no catalog entry fails the test.
        throw new AssertionError("no catalogue entry " + name);
    }

    private void assertShown(String text) {
        // Unlike the helpers in the other test files, this checks plain containment with no line
        // end, and it reads the screen twice.
        assertTrue(host.screen(), host.screen().contains(text));
    }

    /** The ids of the promotions the server holds as taken by this subscriber. */
    private String promotionsOf(String login) {
        JsonArray taken = new JsonArray();
        // This collects promotion_id from each promotion entry of the subscriber. The comma
        // replacement turns "[101,103]" into "[101, 103]" to match the expected strings.
        for (JsonElement e : host.server.subscriber(login).getAsJsonArray("promotions")) taken.add(e.getAsJsonObject().get("promotion_id"));
        return taken.toString().replace(",", ", ");
    }

    private String credit(String login) {
        // This returns the credit amount exactly as the server stores it, so "8.250" keeps its
        // trailing zero.
        return host.server.subscriber(login).getAsJsonObject("balances").getAsJsonObject("credit").get("amount").getAsString();
    }
}
