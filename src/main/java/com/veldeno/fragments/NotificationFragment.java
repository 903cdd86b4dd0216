/*
 * Shows the account's notifications in a list grouped by month. onActivityCreated builds the
 * header and list from the rootView that onViewCreated stored, then starts a GET request.
 * onResponse parses the JSON array into models, rewrites each datetime into day-month-year form
 * plus a today or yesterday label, and appends them to notifications. It then calls
 * groupNotificationsByDate, which fills groupedNotifications and sets the adapter. Both lists are
 * fields shared between the response handler and the grouping step.
 */
package com.veldeno.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.R;
import com.veldeno.adapter.NotificationGroupAdapter;
import com.veldeno.listener.DialogDismissListener;
import com.veldeno.listener.ResponseListener;
import com.veldeno.model.NotificationModel;
import com.veldeno.model.ResponseBase;
import com.veldeno.util.ApiRequestTask;
import com.veldeno.util.AppUtils;
import com.veldeno.util.DialogHelper;
import com.veldeno.util.LocaleUtils;
import com.veldeno.util.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotificationFragment extends BaseFragment implements View.OnClickListener, ResponseListener, DialogDismissListener {


    private ImageView backButton, notificationIcon;
    private TextView headerTitle;
    private RecyclerView notificationList;
    /**
     * One inner list per month block, in the order the blocks appear in notifications; filled only
     * by groupNotificationsByDate.
     */
    private List<List<NotificationModel>> groupedNotifications = new ArrayList<>();
    private List<NotificationModel> notifications = new ArrayList<>();
    /**
     * Tags the notifications request; onResponse ignores replies carrying any other code.
     */
    private int requestCode = 1001;
    /**
     * Month and year of the group currently being built during grouping.
     */
    private int currentMonth, currentYear,sectionIndex=0;

    public NotificationFragment() {
    }


    private void headerSet() {
        headerTitle = rootView.findViewById(R.id.tvAccountTitle);
        backButton = rootView.findViewById(R.id.ivAccountBack);
        // Clicks reach onClick, which handles only the back icon.
        backButton.setOnClickListener(this);
        notificationIcon = rootView.findViewById(R.id.ivNotification);
        headerTitle.setText(AppUtils.getStringSafe(getActivity(), R.string.notifications_small));
        notificationIcon.setVisibility(View.GONE);
    }

    private void initViews() {
        headerSet();
        notificationList = rootView.findViewById(R.id.rvNotification);
        notificationList.setLayoutManager(new LinearLayoutManager(mainActivity));
        // The list gets its layout manager now, but its adapter only once the response has been
        // grouped.
        fetchNotifications();
    }

    private void fetchNotifications() {
        String notificationUrl = "https://api.telecom.example/v1/account/notifications?language=" + LocaleUtils.getLanguageIndex(getActivity());
        // The reply comes back through this fragment's onResponse with requestCode; the parameter
        // map is empty because the language travels in the query string.
        ApiRequestTask taskObject = new ApiRequestTask(this, notificationUrl, new HashMap<>(), "GET", requestCode, ApiRequestTask.getBearerToken(getActivity()), true);
        taskObject.startRequest();
    }


    /**
     * Formats the current device time as dd-MM-yyyy in the default time zone, the same form
     * toDisplayTime compares against.
     */
    public static String getTodayDate() {
        long date = System.currentTimeMillis();
        String todaysDate = new SimpleDateFormat("dd-MM-yyyy").format(date);
        return todaysDate;
    }

    public static String getYesterdayDate() {
        final long ONE_MINUTE_IN_MILLS = 60000;//millisecnds

        long now = System.currentTimeMillis();

        // 24 * 60 minutes of 60,000 ms is 86,400,000 ms, exactly one day, so the result is the
        // same clock time one day earlier.
        long oneDayAgo = now - (24 * 60 * ONE_MINUTE_IN_MILLS);

        String yesterdayDate = new SimpleDateFormat("dd-MM-yyyy").format(oneDayAgo);
        return yesterdayDate;
    }

    /**
     * Turns a dd-MM-yyyy hh:mm:ss string into the today or yesterday label, a comma and the hh:mm
     * a time when its date part matches; any other date is returned unchanged. Example: an input
     * dated today at 09:30:00 becomes the today string followed by ",09:30 AM".
     */
    private String toDisplayTime(String dateAndTime) {
        String dateTime;
        String dateOnly;
        String date=getTodayDate();
        dateOnly=AppUtils.reformatDate("dd-MM-yyyy hh:mm:ss","dd-MM-yyyy",dateAndTime);
        String timeOnly = AppUtils.reformatDate("dd-MM-yyyy hh:mm:ss", "hh:mm a", dateAndTime);
        // Both sides are digit-only dd-MM-yyyy strings, so equalsIgnoreCase acts as plain
        // equality.
        if(date.equalsIgnoreCase(dateOnly)){
            date= AppUtils.getStringSafe(mainActivity, R.string.today);
            dateTime = date + "," + timeOnly;
        }
        else {
            // The yesterday check is reached only when the date is not today.
            date=getYesterdayDate();
            if(date.equalsIgnoreCase(dateOnly)){
                date=AppUtils.getStringSafe(mainActivity, R.string.yesterday);
                dateTime = date + "," + timeOnly;
            }
            else {
                return dateAndTime;
            }
        }
        return dateTime;
    }

    // Groups consecutive notifications that share the same month and year.
    private void groupNotificationsByDate() {
        // With no notifications the loop is skipped, and an adapter over the empty group list is
        // still set.
        if (notifications.size()>0) {
            // Seeding from the first element guarantees that the first iteration matches.
            currentMonth = getMonth(notifications.get(0).getDate());
            currentYear = getYear(notifications.get(0).getDate());

            List<NotificationModel> group = new ArrayList<>();

            for (int i = 0; i < notifications.size(); i++) {
                if (currentMonth == getMonth(notifications.get(i).getDate()) && currentYear == getYear(notifications.get(i).getDate())) {
                    // The last element has to close its group here, because no later mismatch will
                    // flush it.
                    if(i==notifications.size()-1){
                        group.add(notifications.get(i));
                        groupedNotifications.add(group);
                    }
                    else {
                        group.add(notifications.get(i));
                    }
                } else {
                    // The month changed, so the finished group is flushed before a new one starts
                    // with this element. Example: months 3, 3, 2 of one year: i=0 and i=1 go into
                    // the first group; i=2 flushes it with two items and, being last, adds a
                    // one-item group, giving two groups.
                    groupedNotifications.add(group);
                    group = new ArrayList<>();
                    group.add(notifications.get(i));
                    if(i==notifications.size()-1)
                        groupedNotifications.add(group);
                    // Later elements are compared against the new group's month and year.
                    currentMonth = getMonth(notifications.get(i).getDate());
                    currentYear = getYear(notifications.get(i).getDate());
                }

            }


        }
        // A new adapter is built over the full grouped list on every call.
        NotificationGroupAdapter adapter = new NotificationGroupAdapter(mainActivity, groupedNotifications);
        notificationList.setAdapter(adapter);

    }

    /**
     * Expects the "dd-MM-yyyy HH:mm:ss" form stored by onResponse and returns the month as 1 to
     * 12. A missing or unparseable date gives 0 here and in getYear, so such records group
     * together.
     */
    public int getMonth(String date) {
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        SimpleDateFormat f1 = new SimpleDateFormat("MM");
        String month = "0";
        try {
            // f1 yields two digits, e.g. "07", which parseInt turns into 7.
            if (date != null) month = f1.format(f.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Integer.parseInt(month);
    }

    /**
     * Follows the same path as getMonth with a yyyy output, so a missing or unparseable date gives
     * 0.
     */
    public int getYear(String date) {
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        SimpleDateFormat f1 = new SimpleDateFormat("yyyy");
        String year = "0";
        try {
            if (date != null) year = f1.format(f.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Integer.parseInt(year);
    }


    @Override
    public void onResponse(ResponseBase responseBase, int requestCode) {

        // Replies for other request codes are ignored entirely.
        if (requestCode == this.requestCode) {
            if (responseBase != null) {
                if (responseBase.getStatus() == 200) {
                    String jsonStr = responseBase.getResult();
                    if (!TextUtils.isEmpty(jsonStr)) {
                        try {
                            // nextValue peeks at the top-level value, so an object or primitive
                            // body is skipped without an exception; only an array is parsed.
                            Object json = new JSONTokener(jsonStr).nextValue();
                            if (json instanceof JSONArray) {
                                JSONArray jsarray = new JSONArray(jsonStr);
                                if (jsarray.length() > 0) {
                                    for (int i = 0; i < jsarray.length(); ++i) {
                                        JSONObject rec = jsarray.getJSONObject(i);
                                        NotificationModel model = new NotificationModel();
                                        // Each key is optional. A record without datetime gets no
                                        // date, so getMonth and getYear return 0 for it.
                                        if (rec.has("text")) {
                                            model.setNotification(rec.getString("text"));
                                        }
                                        if (rec.has("label")) {
                                            model.setLabel(rec.getString("label"));
                                        }
                                        if (rec.has("datetime")) {
                                            // The server form yyyy-MM-dd HH:mm:ss is rewritten to
                                            // dd-MM-yyyy HH:mm:ss because getMonth, getYear and
                                            // toDisplayTime all parse that form.
                                            String reformatDate = AppUtils.reformatDate("yyyy-MM-dd HH:mm:ss","dd-MM-yyyy HH:mm:ss",rec.getString("datetime"));
                                            model.setDate(reformatDate);
                                            String displayTime = toDisplayTime(reformatDate);
                                            model.setConvertDate(displayTime);
                                        }
                                        // Kept in server order; grouping depends on it, since only
                                        // consecutive same-month items share a group.
                                        notifications.add(model);
                                    }
                                    // Runs once after all records; an empty array skips it, so the
                                    // list gets no adapter.
                                    groupNotificationsByDate();
                                }

                            }

                        } catch (JSONException e) {
                            // A malformed record ends the loop; models parsed before it stay in
                            // notifications, but grouping does not run.
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A non-200 status is only logged; no dialog is shown.
                    LogUtils.log(responseBase.getError().getMessage());
                }
            } else {
                // A null response means the request produced nothing, so an error dialog is shown
                // with this fragment as its dismiss listener.
                AppUtils.hideKeyboard(getActivity());
                DialogHelper.showTypedDialog("DIALOG_TYPE_ERROR", getActivity(), this,
                        AppUtils.getStringSafe(getActivity(), R.string.api_error));
            }
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView is already set here because onViewCreated runs before onActivityCreated.
        initViews();

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivAccountBack:
                mainActivity.onBackPressed();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored for headerSet and initViews, which look up every view through it.
        rootView = view;
    }


    /**
     * The dismiss callbacks are empty, so closing the error dialog leaves the screen as it is.
     */
    @Override
    public void onDismissed(boolean isContinue) {

    }

    @Override
    public void onDismissedSource(boolean isContinue, String source) {

    }

    @Override
    public void onDismissedSourceWithPreviousDialogSource(boolean isContinue, String source, String sourcePrevious) {

    }
}
