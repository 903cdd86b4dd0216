/*
 * Tests open each kind of stored service and check which fragment shows it and what its views
 * read, looking them up by view id. Services come from storeService. For phone lines, added first
 * registers the subscriber on the stub server with a POST and uses the service id from the reply,
 * so the stored id matches the server's. Other tests rename a service, toggle its favourite star,
 * pull to refresh, or stop the server to see the screens work from stored data or fall back to
 * SMS.
 */
package com.veldeno;

import android.content.Intent;
import android.widget.ImageView;

import com.veldeno.cache.AccountServiceDao;
import com.veldeno.cache.ExtraPackageDao;
import com.veldeno.host.Host;
import com.veldeno.util.PrefStore;

import org.junit.Test;

import io.paperdb.Paper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A service's own screen, chosen by its type, its figures, rename, favourite, details by SMS. */
public class ServiceScreensTest extends AppTest {

    @Test
    public void monthlyPlanShowsQuotaSpeedAndBalanceAndFetchesExtraPackages() {
        open("0910000001", "1", "adsl1001", "6", "adslpass1", "1234", "Home ADSL");
        assertEquals("MonthlyNetPlanFragment", top());
        assertEquals("Home ADSL", text("txtFourGLytFriendlyName"));
        assertEquals("Active", text("txtFourGLytStatus"));
        assertEquals("30", text("usedAmountTv"));
        assertEquals("80 GB", text("totalQuotaTv"));
        assertEquals("25.5 LYD", text("creditTv"));
        assertEquals("8 Mbps", text("txtFourGLytSpeed"));
        // The validity date must be 20 days from today, in dd/MM/yyyy.
        assertEquals(LocalDate.now().plusDays(20).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text("txtFourGLytTopUpValidity"));
        // Opening the monthly plan stores three extra packages for service 1.
        assertEquals(3, new ExtraPackageDao().queryByServiceId("1").size());
    }

    @Test
    public void paygShowsBalanceAndUnitsAtPeakAndOffPeakPrices() {
        open("0920000002", "4", "adsl1002", "6", "adslpass2", "2345", "Shop ADSL");
        assertEquals("PaygAccountFragment", top());
        assertEquals("8.25", text("tvBalance"));
        assertEquals("LYD", text("tvBalanceCurreny"));
        assertEquals("825.00", text("txtPeakPrice"));
        assertEquals("1650.00", text("txtOffPeakPrice"));
    }

    @Test
    public void paygShowsItsBalanceBeforeItsPromotionsAreStored() {
        signedIn("0920000002", "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService("4", "adsl1002", "6", "adslpass2", "2345");
        // This deletes the stored promotions document from the Paper book named after the
        // service's username, and then stops the server. The balance must still show from the
        // stored data that remains.
        Paper.book(new AccountServiceDao().findById("4").getUsername()).delete("PROMOTIONS_DOCUMENT_KEY");
        host.server.stop();
        host.launch();
        host.click("Shop ADSL");
        assertEquals("8.25", text("tvBalance"));
    }

    @Test
    public void libyaPhoneShowsMinutesSmsAndMmsOfItsPackage() throws Exception {
        open("0910000001", added("0912345001", "9", "5678"), "0912345001", "9", "", "5678", "0912345001");
        assertEquals("LibyaPhoneFragment", top());
        assertEquals("12.75 LYD", text("txtCreditAmount"));
        // The amount and quota views are joined so that one assert checks both.
        assertEquals("180 300", text("txtUsageAmount") + " " + text("txtUsageQuota"));
        tap("txtLibyaSMS");
        // After the SMS tab is tapped, the same two views show the SMS figures instead of minutes.
        assertEquals("60 100", text("txtUsageAmount") + " " + text("txtUsageQuota"));
    }

    @Test
    public void libyaPaygShowsItsBalanceAndAPullShowsTheNewOne() throws Exception {
        String id = added("0912345002", "9", "6789");
        open("0910000001", id, "0912345002", "9", "", "6789", "0912345002");
        assertEquals("LibyaPaygFragment", top());
        assertEquals("3.4 LYD", text("txtCreditAmount") + " " + text("txtCreditUnit"));
        // topped up elsewhere (a 10.000 voucher), then the user pulls the screen to refresh it
        post("0910000001", "/v1/account/services/" + id + "/topup", "voucher=1111222233334&number=0912345002&pin=6789");
        host.pull(find("swipeRefreshLayout"));
        // The pull shows 13.4, which is 3.4 plus the 10.000 voucher.
        assertEquals("13.4", text("txtCreditAmount"));
    }

    @Test
    public void libyaPhoneBackFromItsHistoryOpensOneVoucherDialogPerScan() throws Exception {
        // Each phone screen runs the same flow with its own history and top-up view ids.
        scanAfterHistory("0912345001", "5678", "txtLibyaPhoneHistory", "llBtnLibyaPhoneTopUp");
    }

    @Test
    public void libyaPaygBackFromItsHistoryOpensOneVoucherDialogPerScan() throws Exception {
        scanAfterHistory("0912345002", "6789", "txtHistory", "btnTopUp");
    }

    @Test
    public void renameRefusesAnEmptyNameThenSavesTheNewOne() {
        open("0910000001", "1", "adsl1001", "6", "adslpass1", "1234", "Home ADSL");
        tap("imgEdit");
        // A single space counts as an empty name, so OK must leave the dialog open.
        host.type("dialogFriendlyNameEt", " ");
        host.click("OK");
        assertNotNull("the dialog stays open", host.dialog());
        host.type("dialogFriendlyNameEt", "Family ADSL");
        host.click("OK");
        assertEquals("Family ADSL", text("txtFourGLytFriendlyName"));
        // The new name must reach the server's service record, the screen and the local DAO.
        assertEquals("Family ADSL", host.server.services("0910000001").get(0).getAsJsonObject().get("friendly_name").getAsString());
        assertEquals("Family ADSL", new AccountServiceDao().findById("1").getFriendlyName());
    }

    @Test
    public void theStarShowsAndKeepsTheFavouriteInTheDatabase() throws Exception {
        String id = added("0912345001", "9", "5678");
        open("0910000001", id, "0912345001", "9", "", "5678", "0912345001");
        // The star's drawable is compared by the resource id it was created from.
        assertEquals("a new service is a favourite", R.drawable.star_yellow, star());
        tap("imgLibyaStar");
        // The favourite is stored as the string "false" or "true", not as a boolean.
        assertEquals("false", new AccountServiceDao().findById(id).getIsLike());
        assertEquals(R.drawable.star_gray, star());
        tap("imgLibyaStar");
        assertEquals("true", new AccountServiceDao().findById(id).getIsLike());
    }

    @Test
    public void aFailedPullOffersTheDetailsBySms() throws Exception {
        String id = added("0912345001", "9", "5678");
        open("0910000001", id, "0912345001", "9", "", "5678", "0912345001");
        host.server.stop();
        host.pull(find("swipeRefreshLayout"));
        host.click("Use SMS");
        Intent sms = host.nextOutside();
        // Use SMS sends an outgoing intent whose text and recipient the test pins exactly.
        assertEquals("0#690001#5678", sms.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("1415", sms.getStringExtra("address"));
    }

    @Test
    public void withSmsOffAFailedPullOnlySaysSo() {
        open("0920000002", "4", "adsl1002", "6", "adslpass2", "2345", "Shop ADSL");
        // SMS is turned off in the preferences only after the screen has opened, so the failed
        // pull must show the sms_not_enable message and send nothing outside.
        PrefStore.putLttString(app(), "sms_is_enable", "false");
        host.server.stop();
        // This screen's refresh layout id is swipe_refreshLayout, unlike swipeRefreshLayout on the
        // phone screens.
        host.pull(find("swipe_refreshLayout"));
        assertTrue(host.screen(), host.screen().contains(app().getString(R.string.sms_not_enable)));
        host.click("OK");
        assertNull(host.nextOutside());
    }

    // ---- helpers ----

    /** Signs the user in with the service stored, launches the app and taps the service's card. */
    private void open(String mobile, String id, String login, String type, String password, String pin, String card) {
        signedIn(mobile, "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService(id, login, type, password, pin);
        host.launch();
        host.click(card);
    }

    /** Adds a subscriber of the seed to user 0910000001 on the server, as the add-service screen does; its id. */
    private String added(String number, String type, String pin) throws Exception {
        String reply = post("0910000001", "/v1/account/services", "service_type=" + type + "&number=" + number + "&pin=" + pin);
        // The regex keeps only the digits of service_id. If the reply has none, replaceAll returns
        // the whole reply unchanged.
        return reply.replaceAll(".*\"service_id\":\"(\\d+)\".*", "$1");
    }

    /** On this phone line's screen: the history and back, then a scanned voucher for a top-up, its dialog closed. */
    private void scanAfterHistory(String number, String pin, String history, String topUp) throws Exception {
        signedIn("0910000001", "SIGNUP_FLOW_ADD_LATER_VALUE");
        // The service is stored under the id the server just gave it.
        storeService(added(number, "9", pin), number, "9", "", pin);
        host.launch();
        if (host.dialog() != null) host.click("btnClose"); // the start pop-up
        host.click(number);
        tap(history);
        host.back();
        tap(topUp);
        host.click("Scan QR code").answerPermissions(true);
        host.camera(Host.qrPicture("1111222233334"));
        // A second dialog from the same scan would still be open after Cancel and fail the assert.
        host.click("Cancel");
        assertNull("one voucher dialog per scan", host.dialog());
    }

    private String top() {
        // This returns the class name of the fragment the screen shows, as in
        // "PaygAccountFragment".
        return screen().getClass().getSimpleName();
    }

    private int star() {
        // Robolectric's drawable shadow gives the resource id the star image was created from.
        return shadowOf(((ImageView) find("imgLibyaStar")).getDrawable()).getCreatedFromResId();
    }

    private void tap(String id) {
        // The click goes straight to the view by id, not by its text, and the host settles
        // afterwards before anything is read.
        find(id).performClick();
        host.settle();
    }
}
