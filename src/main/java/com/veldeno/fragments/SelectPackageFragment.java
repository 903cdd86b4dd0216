/*
 * Reads the service id from the arguments, listens for broadcast_change_package and fetches the
 * packages for that service. The reply's groups are split into monthly and pay-as-you-go lists,
 * each shown in its own horizontal RecyclerView. Both adapters report picks through
 * onPackageSelected, which keeps the chosen id and title. Confirm asks for a yes, and that yes
 * shows a progress dialog and starts the change. The receiver then closes the progress dialog and
 * shows an error or success dialog, and OK on success goes back. All receivers are unregistered in
 * onDestroyView.
 */
package com.veldeno.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.LTTApplication;
import com.veldeno.R;
import com.veldeno.adapter.PayGPackageAdapter;
import com.veldeno.adapter.SelectPackageAdapter;
import com.veldeno.cache.AccountServiceDao;
import com.veldeno.listener.DialogDismissListener;
import com.veldeno.listener.DialogResultListener;
import com.veldeno.listener.ResponseListener;
import com.veldeno.model.AccountService;
import com.veldeno.model.PackagesDetail;
import com.veldeno.model.ResponseBase;
import com.veldeno.util.ApiRequestTask;
import com.veldeno.util.AppUtils;
import com.veldeno.util.DialogHelper;
import com.veldeno.util.LocaleUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the monthly and pay-as-you-go packages the service may move to, and changes the service to the one picked
 * once the user confirms. The result arrives as the broadcast_change_package of LTTApplication.changePackage.
 */
public class SelectPackageFragment extends BaseFragment implements ResponseListener, DialogResultListener, DialogDismissListener {

    /**
     * Starts as "" so the equals check in the receiver never runs on null.
     */
    private String serviceId = "";
    /**
     * An empty id means nothing is picked; Confirm checks only this.
     */
    private String selectedPackageId = "";
    private String selectedPackageTitle = "";
    private SelectPackageAdapter monthlyAdapter;
    private PayGPackageAdapter paygAdapter;

    private final BroadcastReceiver changePackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for reorders or for another service are ignored. A broadcast without a
            // serviceId extra gives null, fails equals and is ignored too.
            if (intent.getBooleanExtra("isReorder", false) || !serviceId.equals(intent.getStringExtra("serviceId"))) return;
            dismissProgressDialog();
            // isError defaults to true, so a broadcast missing that extra is treated as a failure.
            if (intent.getBooleanExtra("isError", true)) {
                String message = intent.getStringExtra("errorMsg");
                // Falls back to the generic connection text when the broadcast brings no message.
                AppUtils.showSorryDialog(AppUtils.isNotBlank(message) ? message : AppUtils.getStringSafe(mainActivity, R.string.internet_error), mainActivity);
            } else {
                // After a successful change, the cached account service for this id is refreshed.
                new LTTApplication().refreshAccountService(serviceId, "", "", false, true);
                // Tagged CHANGE_PACKAGE_SUCCESS_OK, so its OK button is routed to
                // onDismissedSource.
                DialogHelper.showTwoButtonDialog(mainActivity, AppUtils.getDrawableCompat(mainActivity, R.drawable.success_operationcompleted_logo),
                        AppUtils.getStringSafe(mainActivity, R.string.dialog_success_title), SelectPackageFragment.this,
                        AppUtils.getStringSafe(mainActivity, R.string.dialog_success_order), false, true,
                        AppUtils.getStringSafe(mainActivity, R.string.ok_capital), null, "CHANGE_PACKAGE_SUCCESS_OK");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_package, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments, or without the "id" key, serviceId stays "".
        if (getArguments() != null) serviceId = getArguments().getString("id", "");
        view.findViewById(R.id.ivBack).setOnClickListener(v -> mainActivity.onBackPressed());
        view.findViewById(R.id.tvConfirm).setOnClickListener(v -> confirmChange());
        // This registration is paired with the unregister in onDestroyView.
        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(changePackageReceiver, new IntentFilter("broadcast_change_package"));
        // Request code 111, sent with the bearer token.
        new ApiRequestTask(this, "https://api.portal.example/v1/account/services/" + serviceId + "/packages?language=" + LocaleUtils.getLanguageIndex(mainActivity),
                new HashMap<>(), "GET", 111, ApiRequestTask.getBearerToken(mainActivity), true).startRequest();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(changePackageReceiver);
        // The adapters are null if no successful reply has arrived, so each is checked before its
        // receivers are released.
        if (monthlyAdapter != null) monthlyAdapter.unregisterReceivers();
        if (paygAdapter != null) paygAdapter.unregisterReceiver();
    }

    private void confirmChange() {
        if (!AppUtils.isNotBlank(selectedPackageId)) {
            AppUtils.showSorryDialog(AppUtils.getStringSafe(mainActivity, R.string.warning_select_package), mainActivity);
            return;
        }
        // The confirmation shows the picked package's title as its message and is tagged
        // CHANGE_PACKAGE_CONFIRM.
        DialogHelper.showTwoButtonDialog(mainActivity, AppUtils.getDrawableCompat(mainActivity, R.drawable.warning_select_pac),
                AppUtils.getStringSafe(mainActivity, R.string.warning), this, selectedPackageTitle, true, true,
                AppUtils.getStringSafe(mainActivity, R.string.yes), AppUtils.getStringSafe(mainActivity, R.string.cancel_text), "CHANGE_PACKAGE_CONFIRM");
    }

    @Override
    public void onPackageSelected(int position, String id, String type, boolean isChecked, String title) {
        // Unticking a package clears the id but keeps the title; the title is only read when an id
        // is set.
        selectedPackageId = isChecked ? id : "";
        selectedPackageTitle = title;
    }

    @Override
    public void onApiResponse(ResponseBase response, int requestCode) {
        // getView() is null once the view is gone, so a late reply does nothing.
        if (getView() == null) return; // the user left before the list came
        if (response == null || response.getStatus() != 200) {
            AppUtils.showSorryDialog(response == null ? AppUtils.getStringSafe(mainActivity, R.string.internet_error) : response.getError().getMessage(), mainActivity);
            return;
        }
        ArrayList<PackagesDetail> monthly = new ArrayList<>();
        ArrayList<PackagesDetail> payg = new ArrayList<>();
        try {
            // The reply is an array of groups, each with a type and a packages array. Any type
            // other than "payg" goes to monthly:
            // [{type:"monthly",packages:[a,b]},{type:"payg",packages:[c]}] gives monthly [a,b] and
            // payg [c].
            JSONArray groups = new JSONArray(response.getResult());
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                JSONArray packages = group.getJSONArray("packages");
                for (int j = 0; j < packages.length(); j++) {
                    (group.getString("type").equals("payg") ? payg : monthly).add(readPackage(packages.getJSONObject(j)));
                }
            }
        } catch (JSONException e) {
            // Packages read before the parse error are kept and still shown.
            e.printStackTrace();
        }
        // Safe to require here because of the getView() check at the top.
        View view = requireView();
        // A new pair of adapters is built for each successful reply.
        monthlyAdapter = new SelectPackageAdapter(mainActivity, monthly, this);
        paygAdapter = new PayGPackageAdapter(mainActivity, payg, this);
        bindList(view.findViewById(R.id.rvMonthlyPackages), monthlyAdapter, monthly.isEmpty());
        bindList(view.findViewById(R.id.rvPaygPackages), paygAdapter, payg.isEmpty());
        // The empty notice shows only when both lists are empty.
        view.findViewById(R.id.tvEmpty).setVisibility(monthly.isEmpty() && payg.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void bindList(RecyclerView list, RecyclerView.Adapter<?> adapter, boolean empty) {
        list.setLayoutManager(new LinearLayoutManager(mainActivity, RecyclerView.HORIZONTAL, false));
        list.setAdapter(adapter);
        // An empty list is hidden rather than shown as a blank strip.
        list.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * optString returns "" for an absent key, so a package missing fields is still added, unlike a
     * group missing packages above.
     */
    private static PackagesDetail readPackage(JSONObject json) {
        PackagesDetail detail = new PackagesDetail();
        detail.setId(json.optString("id"));
        detail.setTitle(json.optString("title"));
        detail.setLogo(json.optString("logo"));
        detail.setQuota(json.optString("quota"));
        detail.setSpeed(json.optString("speed"));
        detail.setPrice(json.optString("price"));
        detail.setPrice_peak(json.optString("price_peak"));
        detail.setPrice_off_peak(json.optString("price_off_peak"));
        return detail;
    }

    @Override
    public void onDismissed(boolean isDismissed) {
    }

    @Override
    public void onDismissedSource(boolean isDismissed, String source) {
        // Only the first button acts; cancel or a plain close does nothing.
        if (!isDismissed) return;
        if ("CHANGE_PACKAGE_CONFIRM".equals(source)) {
            // The account is looked up in the local cache by service id.
            AccountService account = new AccountServiceDao().findById(serviceId);
            // Shown before the change starts; the receiver dismisses it when the result broadcast
            // for this service arrives.
            showProgressDialog();
            new LTTApplication().changePackage(account, serviceId, selectedPackageId, false);
        } else if ("CHANGE_PACKAGE_SUCCESS_OK".equals(source)) {
            // OK on the success dialog leaves the screen.
            mainActivity.onBackPressed();
        }
    }

    @Override
    public void onDismissedSourceWithPreviousDialogSource(boolean isDismissed, String source, String previousSource) {
    }
}
