/*
 * Fetches a service's payment records for the last three months, turns each JSON record into a
 * HistoryPaymentModel and shows them in a vertical RecyclerView as month groups. The lifecycle
 * drives it: onViewCreated stores rootView, then onActivityCreated reads the service id and calls
 * initViews, which sets up the list and sends the request. The response arrives in
 * onTaskCompleted, which rebuilds payments and calls showPayments. showPayments splits the list
 * into runs of the same month with getMonth and hands them to PaymentHistoryAdapter, or shows the
 * no-data view when the list is empty. A failed request that carries a message opens an error
 * dialog.
 */
package com.veldeno.fragments;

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
import com.veldeno.adapter.PaymentHistoryAdapter;
import com.veldeno.format.CurrencyParser;
import com.veldeno.model.HistoryPaymentModel;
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

public class PaymentHistoryFragment extends BaseFragment implements ResponseListener , DialogDismissListener {


    private List<HistoryPaymentModel> payments = new ArrayList<>();
    /**
     * One inner list per run of consecutive payments in the same month, in response order;
     * showPayments rebuilds it and passes it straight to the adapter.
     */
    private List<List<HistoryPaymentModel>> groupedPayments = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Month of the group being built while showPayments walks the list; it only has meaning during
     * that walk.
     */
    private int month;
    /**
     * Path segment of the request URL, taken from the "id" argument in onActivityCreated; stays
     * null when that argument is absent.
     */
    private String serviceId;
    private String title = "";
    private String subtitle = "";
    private TextView noHistoryText;
    private PaymentHistoryAdapter adapter;
    private LinearLayout noDataView;


    public PaymentHistoryFragment() {
        super();
    }


    /**
     * Builds a GET URL with the service id, language index and both date bounds as query values,
     * and starts an authenticated request with an empty parameter map. The tag 111 passed here is
     * the value onTaskCompleted checks before handling a response.
     */
    private void loadPayments(String startDate, String endDate) {
        HashMap<String, String> postParams = new HashMap<>();
        String url = new StringBuilder().append("https://api.service.example/v1/account/services/")
                .append(serviceId).append("/payments?language=").append(LocaleUtils.getLanguageIndex(getActivity()))
                .append("&startDate=").append(startDate).append("&endDate=").append(endDate).toString();

        new ApiRequestTask(this, url, postParams, "GET",
                111, ApiRequestTask.getBearerToken(getActivity()), true).startRequest();
    }


    /**
     * Needs rootView, so it must run after onViewCreated; the first load always spans three months
     * back to today.
     */
    private void initViews() {
        recyclerView = rootView.findViewById(R.id.recyclerviewList);
        noHistoryText = rootView.findViewById(R.id.tvNoHistoryData);
        noDataView = rootView.findViewById(R.id.noDataView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        loadPayments(DatePickerHelper.getThreeMonthsAgoDate(), DatePickerHelper.getTodayDate());
    }

    /**
     * Keeps the server's order and groups only consecutive records, so a month that reappears
     * later starts a new group. Example with months 3, 3, 2: indexes 0 and 1 join the first list;
     * index 2 differs, so [p0, p1] is added and [p2] starts, and as the last index it is added
     * too, giving two groups.
     */
    private void showPayments(){
        if (payments.size() > 0) {
            month = getMonth(payments.get(0).getConvertDate());

            // Group consecutive payments that fall in the same month
            List<HistoryPaymentModel> sameMonthList = new ArrayList<>();
            groupedPayments = new ArrayList<>();
            for (int i = 0; i < payments.size(); i++) {
                if (month == getMonth(payments.get(i).getConvertDate())) {
                    // The last element has to close the current group here, because nothing after
                    // the loop adds the final list.
                    if (i == payments.size() - 1) {
                        sameMonthList.add(payments.get(i));
                        groupedPayments.add(sameMonthList);
                    } else {
                        sameMonthList.add(payments.get(i));
                    }
                } else {
                    // A month change closes the previous run before a new list starts with this
                    // payment.
                    groupedPayments.add(sameMonthList);
                    sameMonthList = new ArrayList<>();
                    sameMonthList.add(payments.get(i));
                    if (i == payments.size() - 1) {
                        groupedPayments.add(sameMonthList);
                    }
                    month = getMonth(payments.get(i).getConvertDate());
                }
            }


            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // A new adapter is built for every response instead of updating the old one.
            adapter = new PaymentHistoryAdapter(mainActivity, groupedPayments);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }else{
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

    }


    @Override
    public void onTaskCompleted(ResponseBase responseBase, int resultCode) {
        // Only responses tagged 111, the tag used by loadPayments, are handled; any other tag is
        // ignored.
        if (resultCode == 111 && responseBase != null) {
            if (responseBase.getStatus() == 200) {
                String payload = responseBase.getResult();
                Log.d("AAAA", "onTaskCompleted: "+payload);
                if (!TextUtils.isEmpty(payload)) {
                    try {
                        // Reads the first JSON value so that a top-level array or primitive is
                        // skipped without an exception; only an object is parsed again in full.
                        Object json = new JSONTokener(payload).nextValue();
                        if (json instanceof JSONObject) {
                            JSONObject contentJsonObject = new JSONObject(payload);

                            JSONArray paymentArray = null;
                            if (contentJsonObject.has("records")) {
                                paymentArray = contentJsonObject.getJSONArray("records");
                            }

                            // If "records" is absent or empty, payments keeps its earlier
                            // contents, which is the empty starting list on a first load, so
                            // showPayments then shows the no-data view.
                            if (paymentArray != null && paymentArray.length() > 0) {
                                payments = new ArrayList<>();
                                for (int i = 0; i < paymentArray.length(); i++) {
                                    JSONObject recordObj = paymentArray.getJSONObject(i);
                                    HistoryPaymentModel history = new HistoryPaymentModel();
                                    // Every field is optional; a missing key leaves that model
                                    // property unset.
                                    if (recordObj.has("description")) {
                                        history.setPaymentName(recordObj.getString("description"));
                                    }

                                    if (recordObj.has("date")) {
                                        String formatDate = getResources().getString(R.string.display_date_format);

                                        // The server date in yyyy-MM-dd is converted to the
                                        // display format once, and the day number and localized
                                        // short month name are taken from that converted string;
                                        // it is also what getMonth parses later for grouping.
                                        String convertedDate = AppUtils.reformatDate("yyyy-MM-dd", formatDate, recordObj.getString("date"));
                                        history.setDateNumber(AppUtils.reformatDate(formatDate, "dd", convertedDate));
                                        String monthName = AppUtils.reformatDateLocal(formatDate, "MMM", convertedDate);
                                        history.setMonthName(monthName);
                                        history.setConvertDate(convertedDate);



                                    }

                                    if (recordObj.has("time")) {
                                        history.setPaymentDate(recordObj.getString("time"));
                                    }

                                    if (recordObj.has("amount")) {
                                        // The amount string is parsed twice: once for the text
                                        // built with format(2), and once for the string resource
                                        // of its unit.
                                        history.setPaymentCurrencyAmount(CurrencyParser.instance.parse(recordObj.getString("amount")).format(2));
                                        history.setPaymentCurrencyType(getString(CurrencyParser.instance.parse(recordObj.getString("amount")).getUnitRes()));
                                    }

                                    payments.add(history);
                                }
                            }
                            showPayments();
                        }

                    } catch (JSONException e) {
                        // A bad record ends the loop and skips showPayments, so the screen keeps
                        // whatever it showed before.
                        e.printStackTrace();
                    }
                }
            } else {
                // For a non-200 status, the server's error message is shown in a dialog only while
                // the fragment has an activity; otherwise nothing is shown.
                if (responseBase.getError() != null && responseBase.getError().getMessage() != null) {
                    if (getActivity() != null)
                        DialogHelper.showTypedDialogSafely("DIALOG_TYPE_ERROR", getActivity(), this, responseBase.getError().getMessage());

                }
            }
        }
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate( R.layout.fragment_payment_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The service id must be read before initViews, because loadPayments puts it into the URL.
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
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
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
     * Returns the month as 1 to 12; for example, "MM" gives "03" for March, which becomes 3. A
     * missing or unparseable date gives 0, so such records group together.
     */
    public int getMonth(String convertedDate) {
        // The parse pattern has to match the one used to build convertDate in onTaskCompleted, so
        // both read the same display_date_format resource.
        String formatDate = getResources().getString(R.string.display_date_format);
        SimpleDateFormat sdf = new SimpleDateFormat(formatDate);
        SimpleDateFormat monthSDF = new SimpleDateFormat("MM");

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
        return Integer.parseInt(month);
    }
}
