/*
 * Loads a service's transaction records for the last three months and lists them in a vertical
 * RecyclerView, grouped into runs of the same month. The lifecycle drives it: onViewCreated keeps
 * rootView, then onActivityCreated reads the id argument and calls initViews, which configures the
 * list and starts the request. onTaskCompleted turns each record into a HistoryTransactionModel,
 * swaps today's and yesterday's dates for labels through getRelativeDate, and calls
 * showTransactions. showTransactions groups by getMonth and binds TransactionHistoryAdapter, or
 * shows the no-data view. A failed request with an error message opens an error dialog.
 */
package com.veldeno.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.R;
import com.veldeno.adapter.TransactionHistoryAdapter;
import com.veldeno.model.HistoryTransactionModel;
import com.veldeno.model.ResponseBase;
import com.veldeno.util.ApiRequestTask;
import com.veldeno.util.AppUtils;
import com.veldeno.util.DatePickerHelper;
import com.veldeno.util.DialogHelper;
import com.veldeno.util.LocaleUtils;
import com.veldeno.listener.DialogDismissListener;
import com.veldeno.listener.ResponseListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TransactionHistoryFragment extends BaseFragment implements ResponseListener, DialogDismissListener {



    private List<HistoryTransactionModel> transactions = new ArrayList<>();
    /**
     * One inner list per run of consecutive same-month transactions, kept in response order and
     * handed straight to the adapter.
     */
    private List<List<HistoryTransactionModel>> groupedTransactions = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Running month of the current group while showTransactions walks the list.
     */
    private int month;
    /**
     * Starts empty and is replaced by the "id" argument in onActivityCreated before any request is
     * sent.
     */
    private String serviceId = "";
    private String title = "";
    private String subtitle = "";
    private TextView noHistoryText;
    private TransactionHistoryAdapter adapter;
    private LinearLayout noDataView;


    public TransactionHistoryFragment() {
        super();
    }


    /**
     * Sends an authenticated GET with the service id, language index and date bounds in the URL
     * and an empty parameter map; tag 111 is the value onTaskCompleted matches.
     */
    private void loadTransactions(String startDate, String endDate) {
        HashMap<String, String> postParams = new HashMap<>();
        String url = new StringBuilder().append("https://api.service.example/v1/account/services/")
                .append(serviceId).append("/transactions?language=").append(LocaleUtils.getLanguageIndex(getActivity()))
                .append("&startDate=").append(startDate).append("&endDate=").append(endDate).toString();

        new ApiRequestTask(this, url, postParams, "GET",
                111, ApiRequestTask.getBearerToken(getActivity()), true).startRequest();


    }

    // Replaces today's or yesterday's date with a localized label
    private String getRelativeDate(String convertedDate, Context context) {

        // Both reference strings use the same display_date_format as convertedDate, so a
        // case-insensitive string match is enough; any other date comes back unchanged.
        String todayDate = getTodayDate(context);
        String yesterdayDate = getYesterdayDate(context);


        if (todayDate.equalsIgnoreCase(convertedDate)) {
            return AppUtils.getStringSafe(mainActivity, R.string.today);
        } else if (yesterdayDate.equalsIgnoreCase(convertedDate)) {
            return AppUtils.getStringSafe(mainActivity, R.string.yesterday);
        }
        return convertedDate;
    }

    /**
     * Formats the current time with the display_date_format resource in the default locale, in the
     * same form as converted record dates.
     */
    public static String getTodayDate(Context context) {
        long time = System.currentTimeMillis();
        String formatDate = context.getResources().getString(R.string.display_date_format);
        SimpleDateFormat df = new SimpleDateFormat(formatDate);
        return df.format(time);
    }


    /**
     * Needs rootView, so it must run after onViewCreated; the first load always covers three
     * months back to today.
     */
    private void initViews() {
        recyclerView = rootView.findViewById(R.id.recyclerviewList);
        noHistoryText = rootView.findViewById(R.id.tvNoHistoryData);
        noDataView = rootView.findViewById(R.id.noDataView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        loadTransactions(DatePickerHelper.getThreeMonthsAgoDate(), DatePickerHelper.getTodayDate());
    }

    /**
     * Steps back exactly 86,400,000 ms (1000 * 60 * 60 * 24, which fits in an int) from now and
     * formats that instant in the display format.
     */
    public static String getYesterdayDate(Context context) {

        String formatDate = context.getResources().getString(R.string.display_date_format);
        SimpleDateFormat format = new SimpleDateFormat(formatDate);
        long millis = System.currentTimeMillis() - (1000 * 60 * 60 * 24);
        return format.format(millis);

    }


    /**
     * Groups only consecutive records in server order, so a month that shows up again later opens
     * a new group. Example with months 5, 4, 4: index 0 starts [t0]; index 1 differs, so [t0] is
     * added and [t1] starts; index 2 matches and is the last index, so [t1, t2] is added, giving
     * two groups.
     */
    private void showTransactions() {
        if (transactions.size() > 0) {
            month = getMonth(transactions.get(0).getTransactionDate());
            // Group consecutive transactions that fall in the same month
            List<HistoryTransactionModel> sameMonthList = new ArrayList<>();
            groupedTransactions = new ArrayList<>();
            for (int i = 0; i < transactions.size(); i++) {
                if (month == getMonth(transactions.get(i).getTransactionDate())) {
                    // The last element must close the current group here, because nothing after
                    // the loop adds the final list.
                    if (i == transactions.size() - 1) {
                        sameMonthList.add(transactions.get(i));
                        groupedTransactions.add(sameMonthList);

                    } else {
                        sameMonthList.add(transactions.get(i));
                    }
                } else {
                    // A month change closes the previous run before a new list starts with this
                    // transaction.
                    groupedTransactions.add(sameMonthList);
                    sameMonthList = new ArrayList<>();
                    sameMonthList.add(transactions.get(i));
                    if (i == transactions.size() - 1) {
                        groupedTransactions.add(sameMonthList);
                    }
                    month = getMonth(transactions.get(i).getTransactionDate());
                }
            }

            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter = new TransactionHistoryAdapter(mainActivity, groupedTransactions);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        } else {
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onTaskCompleted(ResponseBase responseBase, int resultCode) {
        // Only responses tagged 111, the tag used by loadTransactions, are handled; any other tag
        // is ignored.
        if (resultCode == 111 && responseBase != null) {
            if (responseBase.getStatus() == 200) {
                String payload = responseBase.getResult();


                try {
                    // Reads the first JSON value so that a top-level array or primitive is skipped
                    // without an exception; only an object is parsed again in full.
                    Object json = new JSONTokener(payload).nextValue();

                    if (json instanceof JSONObject) {
                        JSONObject contentJsonObject = new JSONObject(payload);

                        JSONArray dataArray = null;
                        if (contentJsonObject.has("records")) {
                            dataArray = contentJsonObject.getJSONArray("records");
                        }

                        // If "records" is absent or empty, transactions keeps its earlier
                        // contents, which is the empty starting list on a first load, so
                        // showTransactions then shows the no-data view.
                        if (dataArray != null && dataArray.length() > 0) {
                            transactions = new ArrayList<>();
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject recordObj = dataArray.getJSONObject(i);
                                HistoryTransactionModel history = new HistoryTransactionModel();

                                if (recordObj.has("label")) {
                                    history.setTransactionName(recordObj.getString("label"));
                                }

                                if (recordObj.has("datetime")) {
                                    String formatDate = getResources().getString(R.string.display_date_format);
                                    // Converts to display_date_format, the same pattern that
                                    // getTodayDate and getYesterdayDate produce, so
                                    // getRelativeDate can compare plain strings.
                                    String convertedDate = AppUtils.reformatDate("yyyy-MM-dd hh:mm:ss", formatDate, recordObj.getString("datetime"));
                                    String date = getRelativeDate(convertedDate, getActivity());
                                    // convertDate may hold the today or yesterday label for
                                    // display, while transactionDate keeps the real display-format
                                    // date that getMonth parses; the label would not parse and
                                    // would give month 0.
                                    history.setConvertDate(date);
                                    history.setTransactionDate(convertedDate);
                                    // Day number and short month name come from the unlabelled
                                    // date, so they stay correct for today and yesterday too.
                                    history.setDateNumber(AppUtils.reformatDate(formatDate, "dd", convertedDate));
                                    String monthName = AppUtils.reformatDateLocal(formatDate, "MMM", convertedDate);
                                    history.setMonthName(monthName);
                                }

                                transactions.add(history);
                            }
                        }
                        showTransactions();
                    }

                } catch (JSONException e) {
                    // A bad record ends the loop and skips showTransactions, so the screen keeps
                    // whatever it showed before.
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(payload)) {
                }
            } else {
                // For a non-200 status with a message, an error dialog opens with this fragment as
                // listener, and its dismiss callbacks do nothing.
                if (responseBase.getError() != null && responseBase.getError().getMessage() != null) {
                    DialogHelper.showTypedDialogSafely("DIALOG_TYPE_ERROR", getActivity(), this, responseBase.getError().getMessage());

                }
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transaction_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The service id must be read before initViews, because loadTransactions puts it into the
        // URL.
        Bundle args = getArguments();
        if (args != null && args.containsKey("id")) {
            serviceId = args.getString("id");
        }
        initViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Stored here so that initViews, called later from onActivityCreated, can find the child
        // views.
        rootView = view;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public void onDismissed(boolean isPositiveButtonClick) {

    }

    @Override
    public void onDismissedSource(boolean isPositiveButtonClick, String source) {

    }

    @Override
    public void onDismissedSourceWithPreviousDialogSource(boolean isPositiveButtonClick, String source, String previousSource) {

    }

    /**
     * Returns 1 to 12 from a display-format date. A missing or unparseable date gives 0, so such
     * records group together.
     */
    public int getMonth(String convertedDate) {
        // The parse pattern must match the one used for transactionDate in onTaskCompleted, so
        // both read the same display_date_format resource.
        String formatDate = getResources().getString(R.string.display_date_format);
        SimpleDateFormat sdf = new SimpleDateFormat(formatDate);
        SimpleDateFormat monthSDF = new SimpleDateFormat("MM");

        Log.d("AAA", "getMonth: " + convertedDate + "   ");
        Date date = null;
        String month = "0";
        try {
            if (convertedDate != null) {
                date = sdf.parse(convertedDate);
                month = monthSDF.format(date);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.d("BBB", "getMonth: " + month);

        return Integer.parseInt(month);
    }
}
