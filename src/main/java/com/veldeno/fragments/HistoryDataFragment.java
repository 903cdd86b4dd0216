/*
 * Shows one account's usage history as a line chart that switches between a data-volume series and
 * a charge-amount series. Once the host activity exists, initViews wires the controls, styles the
 * chart and requests the last month up to today through loadHistory. onTaskCompleted parses the
 * reply into historyDataList and two entry lists that share x positions, then showChart draws
 * whichever series isDataQuota selects. The two range ends are handled as yyyy-MM-dd strings, with
 * fromDate holding the later end and toDate the earlier start, and each accepted date change sends
 * a new request.
 */
package com.veldeno.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.mikephil.charting.charts.LineChart;
import com.veldeno.R;
import com.veldeno.listener.DateSelectListener;
import com.veldeno.listener.DialogDismissListener;
import com.veldeno.listener.ResponseListener;
import com.veldeno.model.HistoryData;
import com.veldeno.model.ResponseBase;
import com.veldeno.util.ApiRequestTask;
import com.veldeno.util.AppUtils;
import com.veldeno.util.DatePickerHelper;
import com.veldeno.util.DialogHelper;
import com.veldeno.util.LocaleUtils;
import com.veldeno.format.CurrencyParser;
import com.veldeno.format.FileSizeFormatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as its own click handler, as the callback for the history request, and as the dismiss
 * listener for the error dialogs it opens.
 */
public class HistoryDataFragment extends BaseFragment implements View.OnClickListener, ResponseListener, DialogDismissListener {

    /**
     * Account whose history is requested; filled from the "id" argument and left empty when that
     * argument is absent.
     */
    private String accountId = "";

    private DatePickerHelper dateHelper;
    private TextView quotaButton, balanceButton, fromDateText, toDateText, fromYearText, toYearText, noDataText;
    /**
     * fromDate is the later date, sent as endDate, and toDate the earlier one, sent as startDate;
     * comparing them as strings orders them by date because the fields run from year down to day
     * with fixed widths.
     */
    private String toDate,fromDate;
    private LineChart chart;

    /**
     * Both entry lists and historyDataList are replaced together on each non-empty reply, so index
     * n in each refers to the same record and equals the x value of its entries.
     */
    ArrayList<Entry> quotaEntries = new ArrayList<>();
    ArrayList<Entry> balanceEntries = new ArrayList<>();
    List<HistoryData> historyDataList = new ArrayList<>();

    /**
     * True while the quota series is shown; it also picks the unit printed on the y-axis labels.
     */
    private boolean isDataQuota = true;
    /**
     * Reset to zero on each successful reply; the parsing loop uses its own local i instead.
     */
    private int i = 0;
    private RelativeLayout fromThumb, toThumb;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_data, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for initViews, which looks up every widget through rootView.
        this.rootView = view;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // Without an "id" argument accountId stays empty and the request path carries an empty
        // account segment.
        if (bundle != null && bundle.containsKey("id")) {
            this.accountId = bundle.getString("id");
        }
        // initViews needs both rootView, set in onViewCreated, and the host activity for
        // DatePickerHelper and the request.
        initViews();
    }

    private void initViews() {
        dateHelper = new DatePickerHelper(getActivity());
        quotaButton = rootView.findViewById(R.id.txtDataQuota);
        balanceButton = rootView.findViewById(R.id.txtDataBalance);
        fromDateText = rootView.findViewById(R.id.txtFormDate);
        fromYearText = rootView.findViewById(R.id.txtFormYear);
        toDateText = rootView.findViewById(R.id.txtToDate);
        toYearText = rootView.findViewById(R.id.txtToYear);
        noDataText = rootView.findViewById(R.id.txtNoChartData);
        chart = rootView.findViewById(R.id.chartData);

        // Starts with the quota tab highlighted, matching the initial true of isDataQuota.
        setSelectedTab(true);

        fromThumb = rootView.findViewById(R.id.rlDataForm);
        toThumb = rootView.findViewById(R.id.rlDataTo);

        fromThumb.setOnClickListener(this);
        toThumb.setOnClickListener(this);
        quotaButton.setOnClickListener(this);
        balanceButton.setOnClickListener(this);

        // These labels show today for both ends only until the block further down sets the real
        // starting range.
        fromDateText.setText(formatMonthDay(DatePickerHelper.getTodayDate()));
        fromYearText.setText(formatYear(DatePickerHelper.getTodayDate()));
        toDateText.setText(formatMonthDay(DatePickerHelper.getTodayDate()));
        toYearText.setText(formatYear(DatePickerHelper.getTodayDate()));
        fromDate = DatePickerHelper.getTodayDate();

        chart.setBackgroundColor(getResources().getColor(R.color.group_three_bg_color));
        chart.getDescription().setEnabled(false);


        chart.setTouchEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setBorderWidth(0f);
        chart.setDragXEnabled(true);
        chart.setDragYEnabled(true);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);
        chart.setDrawBorders(false);
        chart.setHighlightPerTapEnabled(false);
        chart.setHighlightPerDragEnabled(false);
        // setDragEnabled and setScaleEnabled set the X and Y flags together, so these two calls
        // override the per-axis settings above and leave both axes draggable and scalable.
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(true);
        chart.getLegend().setEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The x value is the record's index, set in onTaskCompleted, so it maps back to
                // historyDataList and its startTime is shown in d-M form without leading zeros; an
                // index past the list's end, as before any data arrives, is labelled "0".
                int index = (int) value;
                if (index < historyDataList.size()) {
                    return AppUtils.reformatDate("yyyy-MM-dd hh:mm:ss", "d-M", historyDataList.get(index).getStartTime());
                }
                return "0";
            }
        });


        AxisBase leftAxis = chart.getAxisLeft();
        chart.getAxisRight().setEnabled(false);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Prints one decimal with a US decimal point followed by the unit for the current
                // tab, so 2.36 reads as "2.4" plus the gb string while isDataQuota is true and the
                // lyd string otherwise; since isDataQuota is read at draw time, a redraw is enough
                // to switch units.
                return isDataQuota ? String.format(Locale.US, "%.1f", value) + " " + mainActivity.getResources().getString(R.string.gb) : String.format(Locale.US, "%.1f", value) + " " + mainActivity.getResources().getString(R.string.lyd);
            }
        });

        // Fixes the y-axis floor at zero, so values below zero lie outside the drawn range.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawGridLines(false);

        xAxis.setDrawGridLines(false);

        // Has no visible effect while the legend stays disabled.
        chart.getLegend().setForm(Legend.LegendForm.LINE);

        // The initial range is the last month up to today: toDate is the earlier start and
        // fromDate the later end, matching the argument order of loadHistory.
        fromDate =  DatePickerHelper.getTodayDate();
        toDate = DatePickerHelper.getLastMonthDate();
        fromDateText.setText(formatMonthDay(fromDate));
        fromYearText.setText(formatYear(fromDate));
        toDateText.setText(formatMonthDay(toDate));
        toYearText.setText(formatYear(toDate));

        loadHistory(toDate,fromDate);
    }

    private void loadHistory(String toDate, String fromDate) {
        // Each date string is used as the format pattern with Locale.US as an extra argument, so a
        // date containing no % sign comes back unchanged.
        String startDate = String.format(toDate, Locale.US);
        String endDate = String.format(fromDate, Locale.US);
        // Asks for a single page of up to 1000 records starting at row 1; no later pages are
        // fetched here.
        int rowNum = 1000;
        int startRow = 1;
        HashMap<String, String> map = new HashMap<>();
        String url = "https://api.service.example/v1/account/services/" + accountId + "/history?language=" + LocaleUtils.getLanguageIndex(getActivity())
                + "&startRow=" + startRow + "&rowsNumber=" + rowNum + "&startDate=" + startDate + "&endDate=" + endDate;

        // Request code 111 is what onTaskCompleted checks to recognise this reply.
        ApiRequestTask apiRequestTask = new ApiRequestTask(this, url, map,
                "GET", 111, ApiRequestTask.getBearerToken(getActivity()), true);
        apiRequestTask.startRequest();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtDataQuota:
                isDataQuota = true;
                setSelectedTab(true);
                // Redraws at once so the y-axis labels switch unit even when there are no entries
                // to swap in.
                chart.invalidate();
                // Both entry lists are filled together, so they are empty only before the first
                // non-empty reply, and then the chart keeps whatever it showed.
                if (!quotaEntries.isEmpty()) {
                    showChart(quotaEntries);
                }
                break;
            case R.id.txtDataBalance:
                isDataQuota = false;
                setSelectedTab(false);
                chart.invalidate();
                if (!balanceEntries.isEmpty()) {
                    showChart(balanceEntries);
                }
                break;
            case R.id.rlDataForm:
                //language
                Locale locale = Locale.US;
                // Sets the process-wide default locale to US before opening the picker; it stays
                // in effect afterwards and also governs the month names from formatMonthDay.
                Locale.setDefault(locale);
                Configuration config = getResources().getConfiguration();
                config.setLocale(locale);
                config.setLayoutDirection(locale);
                mainActivity.createConfigurationContext(config);
                // The labels take the picked end date even when a check below rejects the range
                // and no request is sent.
                dateHelper.showDatePicker(new DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        fromDate = date;
                        fromDateText.setText(formatMonthDay(date));
                        fromYearText.setText(formatYear(date));
                        // The end must not fall before the start and must not pass the start plus
                        // two months as given by DatePickerHelper.addTwoMonths; both checks
                        // compare yyyy-MM-dd strings directly.
                        if (isNotBefore(fromDate,toDate)){
                            String maxToDate = DatePickerHelper.addTwoMonths(toDate);
                            if (fromDate.compareTo(maxToDate) > 0){
                                DialogHelper.showTypedDialogSafely("DIALOG_TYPE_ERROR", mainActivity, null, AppUtils.getStringSafe(mainActivity,R.string.end_date_maximum_3_month));
                            }else {
                                loadHistory(toDate,fromDate);
                            }
                        }else {
                            DialogHelper.showTypedDialogSafely("DIALOG_TYPE_ERROR", mainActivity, null, AppUtils.getStringSafe(mainActivity,R.string.end_date_less_start_date));
                        }
                    }
                }, fromDate);
                break;
            case R.id.rlDataTo:
                Locale locale2 = Locale.US;
                Locale.setDefault(locale2);
                Configuration config2 = getResources().getConfiguration();
                config2.setLocale(locale2);
                config2.setLayoutDirection(locale2);
                mainActivity.createConfigurationContext(config2);
                // Passes the current start and end to the range picker; this callback does no
                // range check of its own and always reloads with the new start.
                dateHelper.showDateRangePicker(new DateSelectListener() {
                    @Override
                    public void onDateSelected(String date) {
                        toDate = date;
                        toDateText.setText(formatMonthDay(date));
                        toYearText.setText(formatYear(date));
                        loadHistory(toDate,fromDate);
                    }
                }, toDate,fromDate);
                break;
        }
    }

    /**
     * Compares the strings lexicographically, which follows date order for fixed-width yyyy-MM-dd
     * values: the first differing character decides, so within one year a month 03 value ranks
     * after a month 02 value. Equal dates count as not before.
     */
    private boolean isNotBefore(String firstDate, String secondDate) {

        int result = firstDate.compareTo(secondDate);

        if (result >= 0) {   // first date is on or after the second date

            return true;

        } else
            return false;
    }

    /**
     * Turns a yyyy-MM-dd string into a short month name and a two-digit day; the month name uses
     * the default locale, which the picker handlers set to US. Returns null if the string does not
     * parse.
     */
    private String formatMonthDay(String toDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("MMM");
        SimpleDateFormat simpleDateFormat3 = new SimpleDateFormat("dd", Locale.US);
        Date date = null;
        String finalDate = null;
        try {
            date = simpleDateFormat.parse(toDate);
            String month = simpleDateFormat2.format(date);
            String day = simpleDateFormat3.format(date);
            finalDate = month + " " + day;

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return finalDate;
    }

    /**
     * Extracts the four-digit year from a yyyy-MM-dd string, or returns null if it does not parse.
     */
    private String formatYear(String toDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy", Locale.US);
        Date date = null;
        String finalDate = null;
        try {
            date = simpleDateFormat.parse(toDate);
            String year = simpleDateFormat2.format(date);
            finalDate = year;

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return finalDate;
    }

    /**
     * Both tabs share one chart. When chart data holds a data set, the first one receives the new
     * list; otherwise a new LineDataSet is built from the list.
     */
    private void showChart(ArrayList<Entry> values) {
        // Each call replays a two-second animation on both axes, tab switches included.
        chart.animateXY(2000, 2000);
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            chart.invalidate();
            // Reusing the first set keeps its styling; the three notify calls make the set, the
            // LineData and the chart recompute their bounds for the new values.
            LineDataSet set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            set1.notifyDataSetChanged();
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // create a data set and give it a type
            LineDataSet set1 = new LineDataSet(values, "");
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(ColorTemplate.getHoloBlue());
            set1.setValueTextColor(ColorTemplate.getHoloBlue());
            set1.setLineWidth(1.5f);
            set1.setDrawCircles(true);
            set1.setDrawValues(false);
            set1.setFillAlpha(65);
            set1.setFillColor(ColorTemplate.getHoloBlue());
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircleHole(true);
            // Draws the line as a smooth curve through the points rather than straight segments.
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the data sets

            // create a data object with the data sets
            LineData data = new LineData(dataSets);

            // set data
            chart.setData(data);
        }
    }

    @Override
    public void onTaskCompleted(ResponseBase response, int requestCode) {
        // Only replies carrying the history request code are handled; a null response is ignored.
        if (requestCode == 111 && response != null) {
            if (response.getStatus() == 200) {
                this.i = 0;
                String jsonResponse = response.getResult();
                Log.d("AAAA", "onTaskCompleted: "+jsonResponse);
                if (!TextUtils.isEmpty(jsonResponse)) {
                    Object json = null;
                    try {
                        // Peeks at the top-level JSON type first; an object is parsed again as a
                        // JSONObject, while a top-level array is parsed into json and leaves the
                        // chart and lists as they were.
                        Object object = new JSONTokener(jsonResponse).nextValue();
                        if (object instanceof JSONObject) {
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            JSONArray jsonArray = null;
                            // With no "records" key jsonArray stays null and neither the chart nor
                            // the no-data text changes.
                            if (jsonObject.has("records")) {
                                jsonArray = jsonObject.getJSONArray("records");
                            }

                            if (jsonArray != null) {
                                if (jsonArray.length() > 0) {
                                    // New lists are created rather than cleared, so the previous
                                    // reply's entries are dropped as a whole before this reply's
                                    // records are added.
                                    balanceEntries = new ArrayList<>();
                                    quotaEntries = new ArrayList<>();
                                    noDataText.setVisibility(View.GONE);
                                    chart.setVisibility(View.VISIBLE);
                                    historyDataList = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                        HistoryData historyData = new HistoryData();
                                        if (jsonObject1.has("startTime")) {
                                            historyData.setStartTime(jsonObject1.getString("startTime"));
                                        }
                                        if (jsonObject1.has("endTime")) {
                                            historyData.setEndTime(jsonObject1.getString("endTime"));
                                        }
                                        if (jsonObject1.has("actualVolume")) {
                                            String actualVolume = jsonObject1.getString("actualVolume");
                                            // Volume is stored as the text that FileSizeFormatter
                                            // and toDecimalString(1) produce, then parsed back to
                                            // a float below for the chart.
                                            historyData.setActualVolume(FileSizeFormatter.instance.toGigabytes(actualVolume).toDecimalString(1));
                                        }
                                        if (jsonObject1.has("chargeAmount")) {
                                            String chargeAmount = jsonObject1.getString("chargeAmount");
                                            historyData.setChargeAmount(CurrencyParser.instance.parse(chargeAmount).toDecimalString(2));
                                        }

                                        historyDataList.add(historyData);

                                        // Entry x is the loop index, so point n lines up with
                                        // historyDataList element n, which the x-axis formatter
                                        // reads for its labels; both series share these x values.
                                        float actualVolume = Float.parseFloat(historyData.getActualVolume());
                                        float chargeAmount = Float.parseFloat(historyData.getChargeAmount());

                                        quotaEntries.add(new Entry(i, actualVolume));
                                        balanceEntries.add(new Entry(i, chargeAmount));
                                    }

                                    // Draws only the series for the selected tab; the other list
                                    // waits for a tab click.
                                    if (isDataQuota) {
                                        showChart(quotaEntries);
                                    } else {
                                        showChart(balanceEntries);
                                    }
                                } else {
                                    // An empty records array hides the chart and shows the no-data
                                    // text.
                                    noDataText.setVisibility(View.VISIBLE);
                                    chart.setVisibility(View.GONE);
                                }
                            }
                        } else if (object instanceof JSONArray) {
                            json = new JSONArray(jsonResponse);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // On a non-200 status an error dialog appears only when the response carries an
                // error message, and this fragment receives its dismiss callbacks.
                if (response.getError() != null && response.getError().getMessage() != null) {
                    DialogHelper.showTypedDialogSafely("DIALOG_TYPE_ERROR", getActivity(), this, response.getError().getMessage());
                }
            }
        }
    }

    /**
     * The dismiss callbacks take no action, so closing an error dialog leaves the screen
     * unchanged.
     */
    @Override
    public void onDismissed(boolean isSuccess) {

    }

    @Override
    public void onDismissedSource(boolean isSuccess, String src) {

    }

    @Override
    public void onDismissedSourceWithPreviousDialogSource(boolean isSuccess, String src, String previousSource) {

    }

    /**
     * true highlights the quota tab and false the balance tab; each call sets background and text
     * colour on both buttons so exactly one looks selected.
     */
    private void setSelectedTab(boolean isSelected) {
        if (isSelected) {
            quotaButton.setBackground(getResources().getDrawable(R.drawable.shape_btn_selected_data));
            quotaButton.setTextColor(getResources().getColor(R.color.black));
            balanceButton.setBackground(getResources().getDrawable(R.drawable.blue_20_rounded_bg));
            balanceButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            balanceButton.setBackground(getResources().getDrawable(R.drawable.shape_btn_selected_data));
            balanceButton.setTextColor(getResources().getColor(R.color.black));
            quotaButton.setBackground(getResources().getDrawable(R.drawable.blue_20_rounded_bg));
            quotaButton.setTextColor(getResources().getColor(R.color.white));
        }
    }
}
