/*
 * Drives the service history screen end to end: each test signs in, stores a service, opens its
 * card and taps History, then reads the usage chart's y values, the visible texts of the
 * Transactions and Payments pages, or the error dialog. Server state is prepared first with post
 * and delete calls for the same mobile number, so the screen's first load already reflects
 * top-ups, extra packages or a removed device. Date ranges change only through pick, which drives
 * the real DatePickerDialog and confirms it. Pending Orders is reached by going back from History
 * to the service screen.
 */
package com.veldeno;

import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.veldeno.fragments.HistoryDataFragment;
import com.veldeno.fragments.PaymentHistoryFragment;
import com.veldeno.fragments.TransactionHistoryFragment;

import org.junit.Test;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A service's usage chart, transactions and payments, and its pending orders. */
public class HistoryTest extends AppTest {

    /**
     * Form-encoded credentials appended to request bodies; ADSL belongs with service 1 and FTTH
     * with service 3 in the calls below.
     */
    private static final String ADSL = "username=adsl1001&password=adslpass1&pin=1234";
    private static final String FTTH = "username=ftth3001&password=ftthpass1&pin=4567";
    /**
     * Every expected chart label, picker date and list date is an offset from this one value.
     */
    private static final LocalDate TODAY = LocalDate.now();

    // ---- history ----

    @Test
    public void aTopUpAndAnExtraShowInTransactionsAndPaymentsBesideTheUsageChart() throws Exception {
        post("0910000001", "/v1/account/services/1/topup", "voucher=1111222233334&" + ADSL);
        post("0910000001", "/v1/account/services/1/extrapackage", "extrapackage_id=1&" + ADSL);
        history("0910000001", "1", "adsl1001", "6", "adslpass1", "1234", "Home ADSL");
        assertEquals("[4.0, 3.0, 5.0, 2.0, 6.0, 1.0]", chart().toString());
        // The first x label is day and month without zero padding, so day 3 of month 3 reads
        // "3-3".
        assertEquals(TODAY.minusDays(6).getDayOfMonth() + "-" + TODAY.minusDays(6).getMonthValue(),
                chartView().getXAxis().getValueFormatter().getFormattedValue(0));
        pick("rlDataTo", TODAY.minusDays(3));
        assertEquals("[2.0, 6.0, 1.0]", chart().toString());

        host.click("Transactions");
        String transactions = page(TransactionHistoryFragment.class);
        // Both entries are dated today, so they are located by text and their order is checked
        // instead: the extra package sits above the top-up, which sits above the older renewal.
        int extra = transactions.indexOf("Extra package: 5 GB\nToday\n");
        int topUp = transactions.indexOf("Voucher top-up: 10.000\nToday\n");
        // A missing entry gives -1, which fails the ordering.
        assertTrue(transactions, 0 < extra && extra < topUp && topUp < transactions.indexOf("Package renewed: ADSL 8 Mbps"));
        host.click("Payments");
        String payments = page(PaymentHistoryFragment.class);
        // (?s) lets .* span lines; [\d:]{8} accepts any HH:mm:ss time, since the payment was made
        // during the test.
        assertTrue(payments, payments.matches("(?s).*Extra package: 5 GB\n[\\d:]{8}\n5\nLYD\n.*Voucher top-up: 10.000\n.*"));
        // An earlier top-up of 50 with a fixed time also appears in the list.
        assertTrue(payments, payments.contains("Voucher top-up\n18:20:00\n50\nLYD\n"));
    }

    @Test
    public void transactionPaymentAndOrderGroupsBoundAgainKeepOneDividerEach() throws Exception {
        // An extra package is bought first so that the transaction and payment lists have more
        // than one group.
        post("0910000001", "/v1/account/services/1/extrapackage", "extrapackage_id=1&" + ADSL);
        history("0910000001", "1", "adsl1001", "6", "adslpass1", "1234", "Home ADSL");
        host.click("Transactions");
        assertOneDividerEachAfterRebind(view(TransactionHistoryFragment.class).findViewById(R.id.recyclerviewList),
                R.id.rvInnerHistoryTransection);
        host.click("Payments");
        assertOneDividerEachAfterRebind(view(PaymentHistoryFragment.class).findViewById(R.id.recyclerviewList),
                R.id.rvInnerHistoryPayment);
        // back returns from History to the service screen, where Pending Orders is tapped.
        host.back().click("Pending Orders");
        assertOneDividerEachAfterRebind((RecyclerView) find("recyclerviewList"), R.id.rvInnerPendingOrder);
    }

    @Test
    public void theEndDateMayNeitherPrecedeTheStartNorLieMoreThanThreeMonthsAfterIt() {
        history("0910000001", "1", "adsl1001", "6", "adslpass1", "1234", "Home ADSL");
        host.click("rlDataTo");
        DatePicker shown = ((DatePickerDialog) host.dialog()).getDatePicker();
        // DatePicker months are zero-based, hence the +1; the default start lies one month back.
        assertEquals("the start picker opens on the start", TODAY.minusMonths(1),
                LocalDate.of(shown.getYear(), shown.getMonth() + 1, shown.getDayOfMonth()));
        host.click("Cancel");
        // A start three months back is later than the default end, so the end-before-start error
        // is shown.
        pick("rlDataTo", TODAY.minusMonths(3));
        pick("rlDataForm", TODAY.minusMonths(4));
        assertEquals(app().getString(R.string.end_date_less_start_date), dialogText());
        host.click("OK");
        // The chart is still visible, so the refused range replaced nothing.
        assertEquals("no request for the refused range", View.VISIBLE, chartView().getVisibility());
        pick("rlDataForm", TODAY.minusMonths(2));
        // A start five months back with an end two months back spans exactly three months and is
        // accepted; the range holds no usage, so the chart hides.
        pick("rlDataTo", TODAY.minusMonths(5));
        assertEquals(View.GONE, chartView().getVisibility());
        // Moving the end to yesterday stretches the range past three months.
        pick("rlDataForm", TODAY.minusDays(1));
        assertEquals(app().getString(R.string.end_date_maximum_3_month), dialogText());
        host.click("OK");
        assertEquals("no request for the refused range", View.GONE, chartView().getVisibility());
    }

    @Test
    public void aRangeWithoutUsageAndAServiceWithoutRecordsShowNoData() {
        history("0920000002", "3", "ftth3001", "8", "ftthpass1", "4567", "Office fiber");
        // This service has a single usage point in the default range.
        assertEquals("[15.0]", chart().toString());
        // rlDataForm is the end picker; an end two days back leaves no usage in the range.
        pick("rlDataForm", TODAY.minusDays(2));
        assertEquals(View.GONE, chartView().getVisibility());
        assertEquals(View.VISIBLE, host.find("txtNoChartData").getVisibility());
        // Each page shows only its empty-state text; texts adds the trailing newline.
        assertEquals("No history\n", page(TransactionHistoryFragment.class));
        assertEquals("No history\n", page(PaymentHistoryFragment.class));
    }

    @Test
    public void aPaygServiceChartsItsChargesAndHasNoPendingOrders() {
        history("0920000002", "4", "adsl1002", "6", "adslpass2", "2345", "Shop ADSL");
        // For this pay-as-you-go service, tapping the balance switches the chart to its charges.
        host.click("txtDataBalance");
        assertEquals("[2.5, 1.5, 1.0]", chart().toString());
        host.back().click("Pending Orders");
        assertTrue(host.screen(), host.screen().startsWith("Pending Orders\nNo pending orders\n"));
    }

    @Test
    public void anErrorReplyIsShown() throws Exception {
        open("0910000001", "1", "adsl1001", "6", "adslpass1", "1234", "Home ADSL");
        // The device is removed on the server after the service screen is open, so the History
        // request gets an error reply whose message is shown as is.
        delete("0910000001", "/v1/account/services/1/devices/1");
        host.click("History");
        assertEquals("This device was removed from the service. Add the service again to use it.", dialogText());
    }

    // ---- pending orders ----

    @Test
    public void pendingOrdersListTheServicesOrdersWithTheirStatus() throws Exception {
        // The order is posted before the app starts; it is listed as Completed with today's date,
        // next to a router replacement from yesterday that is still Pending.
        post("0920000002", "/v1/account/services/3/extrapackage", "extrapackage_id=6&" + FTTH);
        open("0920000002", "3", "ftth3001", "8", "ftthpass1", "4567", "Office fiber");
        host.click("Pending Orders");
        String screen = host.screen();
        String submitted = "Submitted on: ";
        assertTrue(screen, screen.startsWith("Pending Orders\n"));
        assertTrue(screen, screen.contains("Extra package: 50 GB\n" + submitted + date(TODAY) + "\nCompleted\n"));
        assertTrue(screen, screen.contains("Router replacement\n" + submitted + date(TODAY.minusDays(1)) + "\nPending\n"));
    }

    // ---- helpers ----

    /** Signs the user in with the service stored, launches the app and taps the service's card. */
    private void open(String mobile, String id, String login, String type, String password, String pin, String card) {
        signedIn(mobile, "SIGNUP_FLOW_ADD_LATER_VALUE");
        storeService(id, login, type, password, pin);
        host.launch();
        host.click("btnClose").click(card); // the start pop-up first
    }

    /**
     * open followed by a tap on History; every history test starts here.
     */
    private void history(String mobile, String id, String login, String type, String password, String pin, String card) {
        open(mobile, id, login, type, password, pin, card);
        host.click("History");
    }

    /** Picks a day in the date picker that the tap opens and confirms it. */
    private void pick(String id, LocalDate day) {
        host.click(id);
        ((DatePickerDialog) host.dialog()).getDatePicker().updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // The picker's confirm button is labelled "Ok", unlike the error dialog's "OK".
        host.click("Ok");
    }

    private LineChart chartView() {
        return view(HistoryDataFragment.class).findViewById(R.id.chartData);
    }

    /** The y values of the line the chart draws. */
    private List<Float> chart() {
        List<Float> ys = new ArrayList<>();
        // An empty list means the chart has no data; only the first data set is read.
        if (chartView().getData() == null) return ys;
        ILineDataSet set = chartView().getData().getDataSetByIndex(0);
        for (int i = 0; i < set.getEntryCount(); i++) ys.add(set.getEntryForIndex(i).getY());
        return ys;
    }

    /** One page of the history screen. */
    private View view(Class<? extends Fragment> page) {
        // The history fragment in frame_container holds its pages as child fragments; the first
        // child of the requested class wins, and an AssertionError follows if that page was never
        // created.
        Fragment history = ((AppCompatActivity) host.activity()).getSupportFragmentManager().findFragmentById(R.id.frame_container);
        for (Fragment f : history.getChildFragmentManager().getFragments()) {
            if (page.isInstance(f)) return f.requireView();
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /** The visible texts of one page of the history screen. */
    private String page(Class<? extends Fragment> page) {
        return texts(view(page), new StringBuilder()).toString();
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // Depth-first in child order, so the text order follows the layout; hidden subtrees and
        // empty TextViews are skipped.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private String dialogText() {
        String screen = host.screen();
        assertTrue(screen, screen.startsWith("[dialog]\nError\n"));
        return screen.split("\n")[2];
    }

    private static String date(LocalDate day) {
        // Day and month are padded to two digits and separated by slashes, so day 5 of month 3
        // gives "05/03/" followed by the year.
        return String.format("%02d/%02d/%d", day.getDayOfMonth(), day.getMonthValue(), day.getYear());
    }

}
