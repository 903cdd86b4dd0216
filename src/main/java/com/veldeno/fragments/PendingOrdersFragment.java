/*
 * Fetches the pending orders of one service from the account API and shows them as a vertical list
 * grouped by month. After the view exists, onActivityCreated reads the service id from the
 * arguments, and setupViews wires the header and list before loadPendingOrders sends a GET request
 * tagged 111. onResponse turns each array element into a PendingOrdersModel in pendingOrders, then
 * groupOrdersByDate splits that list into groupedOrders for the adapter. Both lists belong to the
 * fragment and are rebuilt on every successful array response. The back button leaves through the
 * hosting activity.
 */
package com.veldeno.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.R;
import com.veldeno.adapter.PendingOrdersGroupAdapter;
import com.veldeno.listener.ResponseListener;
import com.veldeno.model.PendingOrdersModel;
import com.veldeno.model.ResponseBase;
import com.veldeno.util.ApiRequestTask;
import com.veldeno.util.AppUtils;
import com.veldeno.util.LocaleUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PendingOrdersFragment extends BaseFragment implements View.OnClickListener, ResponseListener {

    private TextView titleText;
    private ImageView backButton;
    private ImageView notificationIcon;

    private RecyclerView pendingOrdersView;
    private PendingOrdersGroupAdapter ordersAdapter;

    private TextView noHistoryText;
    private LinearLayout noDataView;

    /**
     * Month (1 to 12) and year of the group being built; set from the first order and reset
     * whenever groupOrdersByDate meets an order from another month or year.
     */
    private int currentMonth;
    private int currentYear;

    /**
     * Orders in response order; groupedOrders holds consecutive runs of them that share a month
     * and year, in the same order, and is the list handed to the adapter.
     */
    private List<PendingOrdersModel> pendingOrders = new ArrayList<>();
    private List<List<PendingOrdersModel>> groupedOrders = new ArrayList<>();

    /**
     * Service whose orders are loaded; stays empty when the arguments have no "id", and the URL is
     * then built with an empty path segment.
     */
    private String serviceId = "";

    /**
     * Fills the shared account header: shows and wires the back button, sets the title and hides
     * the notification icon.
     */
    private void headerSet() {
        titleText = rootView.findViewById(R.id.tvAccountTitle);
        backButton = rootView.findViewById(R.id.ivAccountBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        notificationIcon = rootView.findViewById(R.id.ivNotification);
        titleText.setText(AppUtils.getStringSafe(getActivity(), R.string.pending_orders));
        notificationIcon.setVisibility(View.GONE);
    }

    /**
     * Needs rootView, so it may only run after onViewCreated; the list is configured before the
     * request starts so the response has a list to fill.
     */
    private void setupViews() {
        headerSet();
        pendingOrdersView = rootView.findViewById(R.id.recyclerviewList);
        noHistoryText = rootView.findViewById(R.id.tvNoHistoryData);
        noDataView = rootView.findViewById(R.id.noDataView);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        pendingOrdersView.setLayoutManager(layoutManager);
        pendingOrdersView.setItemAnimator(new DefaultItemAnimator());
        loadPendingOrders();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pending_orders, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for setupViews, which runs later from onActivityCreated and finds every view
        // through rootView.
        rootView = view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are read here, before setupViews, because loadPendingOrders builds its URL
        // from serviceId.
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("id")) {
            serviceId = bundle.getString("id");
        }
        setupViews();
    }

    /**
     * The request runs through ApiRequestTask with this fragment as listener and request code 111;
     * the result arrives in onResponse, which ignores any other code. The header map is empty and
     * the token comes from ApiRequestTask.getBearerToken.
     */
    public void loadPendingOrders() {
        HashMap<String, String> headerParams = new HashMap<>();
        String url = "https://api.service.example/v1/account/services/" + serviceId + "/pending-orders?language=" + LocaleUtils.getLanguageIndex(getActivity());
        ApiRequestTask request = new ApiRequestTask(this, url, headerParams, "GET", 111, ApiRequestTask.getBearerToken(getActivity()), true);
        request.startRequest();
    }

    @Override
    public void onResponse(@Nullable ResponseBase response, int requestCode) {
        if (requestCode == 111) {
            // A null response or any status other than 200 leaves the list as it was, with no
            // message.
            if (response != null && response.getStatus() == 200) {
                String responseString = response.getResult();
                if (!TextUtils.isEmpty(responseString)) {
                    try {
                        // The tokenizer only looks at the top-level value; only an array fills the
                        // list, and an object response changes nothing.
                        Object json = new JSONTokener(responseString).nextValue();
                        if (json instanceof JSONObject) {
                            JSONObject jsonObject = new JSONObject(responseString);
                        } else if (json instanceof JSONArray) {
                            JSONArray jsonArray = new JSONArray(responseString);
                            // A reload (the view made again on return) replaces the earlier orders.
                            pendingOrders.clear();
                            groupedOrders.clear();
                            // An element lacking "created" gets no date fields, and one lacking
                            // "title" or "status" leaves that field unset; every element is still
                            // added.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                PendingOrdersModel model = new PendingOrdersModel();
                                if (jsonObject != null) {
                                    if (jsonObject.has("title"))
                                        model.setPendingOrdersName(jsonObject.getString("title"));
                                    if (jsonObject.has("created")) {
                                        String format = getResources().getString(R.string.display_date_format);
                                        // The shown date is the date-submitted label followed by
                                        // the "created" value rewritten from yyyy-MM-dd hh:mm:ss
                                        // into the display_date_format pattern; the raw value is
                                        // kept in dateConvert for grouping, along with the day of
                                        // month ("dd") and a localized short month name ("MMM").
                                        model.setPendingOrdersDate(AppUtils.getStringSafe(mainActivity, R.string.date_submitted) +
                                                (AppUtils.reformatDate("yyyy-MM-dd hh:mm:ss", format, jsonObject.getString("created")))
                                        );
                                        model.setDateConvert(jsonObject.getString("created"));
                                        model.setDateNumber(AppUtils.reformatDate("yyyy-MM-dd hh:mm:ss", "dd", jsonObject.getString("created")));
                                        model.setMonthName(AppUtils.reformatDateLocal("yyyy-MM-dd hh:mm:ss", "MMM", jsonObject.getString("created")));
                                    }

                                    if (jsonObject.has("status")) {
                                        model.setPendingOrdersStatus(jsonObject.getString("status"));
                                    }
                                    pendingOrders.add(model);
                                }
                            }
                            // Runs inside this try, so an exception raised while grouping or
                            // binding is caught below and only logged, and the list is not
                            // updated.
                            groupOrdersByDate();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered with this listener.
        switch (view.getId()) {
            case R.id.ivAccountBack:
                mainActivity.onBackPressed();
                break;
        }
    }

    /**
     * Gets the month number by parsing the yyyy-MM-dd hh:mm:ss string and formatting it again as
     * "MM"; a value whose month field is 07 gives "07" and so 7.
     */
    public int parseMonth(String dateInString) {
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        SimpleDateFormat sdf = new SimpleDateFormat("MM");
        String formattedDate = null;
        try {
            formattedDate = sdf.format(sourceFormat.parse(dateInString));
            return Integer.parseInt(formattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Integer.parseInt(formattedDate);
    }

    /**
     * Works like parseMonth but formats with "yyyy", so the four-digit year is returned as an int.
     */
    public int parseYear(String dateInString) {
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        String formattedDate = null;
        try {
            formattedDate = sdf.format(sourceFormat.parse(dateInString));
            return Integer.parseInt(formattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Integer.parseInt(formattedDate);
    }

    // Splits the orders into consecutive groups of the same month and year
    private void groupOrdersByDate() {
        // The starting month and year come from the first order, so the first comparison always
        // matches and no empty group is ever stored.
        if (!pendingOrders.isEmpty()) {
            currentMonth = parseMonth(pendingOrders.get(0).getDateConvert());
            currentYear = parseYear(pendingOrders.get(0).getDateConvert());
        }

        List<PendingOrdersModel> currentGroup = new ArrayList<>();
        // Example: orders from months A, A, B. Indexes 0 and 1 join the open group. Index 2
        // differs, so [A, A] is stored and a new group [B] starts; being last, it is stored too,
        // giving [[A, A], [B]]. Orders are not sorted, so A, B, A yields three groups.
        for (int i = 0; i < pendingOrders.size(); i++) {
            if (currentMonth == parseMonth(pendingOrders.get(i).getDateConvert())
                    && currentYear == parseYear(pendingOrders.get(i).getDateConvert())) {

                // The last order must flush the open group, because no later mismatch will store
                // it; a single order therefore becomes one group of one.
                if (i == pendingOrders.size() - 1) {
                    currentGroup.add(pendingOrders.get(i));
                    groupedOrders.add(currentGroup);
                } else {
                    currentGroup.add(pendingOrders.get(i));
                }

            } else {
                groupedOrders.add(currentGroup);
                currentGroup = new ArrayList<>();
                currentGroup.add(pendingOrders.get(i));
                if (i == pendingOrders.size() - 1) {
                    groupedOrders.add(currentGroup);
                }
                currentMonth = parseMonth(pendingOrders.get(i).getDateConvert());
                currentYear = parseYear(pendingOrders.get(i).getDateConvert());
            }
        }

        // An empty array shows the no-data view instead of the list.
        if (pendingOrders.size() > 0) {
            noDataView.setVisibility(View.GONE);
            pendingOrdersView.setVisibility(View.VISIBLE);
            // Each response builds a new adapter over the same groupedOrders list.
            ordersAdapter = new PendingOrdersGroupAdapter(mainActivity, groupedOrders);
            pendingOrdersView.setAdapter(ordersAdapter);
            ordersAdapter.notifyDataSetChanged();
        } else {
            noDataView.setVisibility(View.VISIBLE);
            pendingOrdersView.setVisibility(View.GONE);
        }
    }
}
