/*
 * Produces yyyy-MM-dd date strings: static helpers shift today or a given date by months, and two
 * instance methods open a platform date picker seeded from a preset date and pass the chosen day
 * to a DateSelectListener. A picked day goes from the picker's 0-based month into d-M-yyyy text,
 * is parsed by dayMonthYearFormat, and is written out by isoDateFormat. The listener lives in a
 * field that each show call overwrites and that the dialog callback reads when a day is set.
 */
package com.veldeno.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.veldeno.listener.DateSelectListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerHelper {

    private DateSelectListener listener;
    private Context context;
    /**
     * Parses the d-M-yyyy text built in onDateSet; single-digit day and month values still parse,
     * because numeric fields accept fewer digits than the pattern.
     */
    DateFormat dayMonthYearFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
    DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    DateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.ENGLISH);
    DateFormat monthFormat = new SimpleDateFormat("MM", Locale.ENGLISH);
    DateFormat dayFormat = new SimpleDateFormat("dd", Locale.ENGLISH);

    public DatePickerHelper(Context context) {
        this.context = context;
    }

    /**
     * Calendar.add clamps the day to the shorter month, so the 31st becomes the 30th when the
     * previous month has 30 days.
     */
    public static String getLastMonthDate() {
        Calendar c = Calendar.getInstance(Locale.US);
        c.add(Calendar.MONTH, -1);
        Date myDate = c.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return dateFormat.format(myDate);
    }

    /**
     * Works like getLastMonthDate, three months back, with the same clamping.
     */
    public static String getThreeMonthsAgoDate() {
        Calendar c = Calendar.getInstance(Locale.US);
        c.add(Calendar.MONTH, -3);
        Date myDate = c.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return dateFormat.format(myDate);
    }

    /**
     * Formats the current time in the default time zone.
     */
    public static String getTodayDate() {
        String currentDate;
        long timeInMilliseconds = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        currentDate = dateFormat.format(timeInMilliseconds);
        return currentDate;
    }

    /**
     * Returns null when timePrevious does not parse as yyyy-MM-dd. Calendar is lenient, so a month
     * value past 11 rolls into the next year.
     */
    public static String addTwoMonths(String timePrevious) {
        String result = null;
        DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        DateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);
        DateFormat monthFormat = new SimpleDateFormat("MM", Locale.US);
        DateFormat dayFormat = new SimpleDateFormat("dd", Locale.US);
        try {

            Date timePreviousDate = isoDateFormat.parse(timePrevious);
            String year = yearFormat.format(timePreviousDate);
            String month = monthFormat.format(timePreviousDate);
            String day = dayFormat.format(timePreviousDate);

            Calendar cal2 = Calendar.getInstance(Locale.US);
            cal2.set(Integer.parseInt(year), Integer.parseInt(month) + 2, Integer.parseInt(day));
            Date timePreviousPlus2months = cal2.getTime();
            result = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(timePreviousPlus2months);
        } catch (ParseException e) {
            e.printStackTrace();
            result = null;
        }
        return result;

    }


    /**
     * presetDate should parse as yyyy-MM-dd. Otherwise the picker opens on today.
     */
    public void showDatePicker(DateSelectListener dateSelectListener, String presetDate) {
        // The callback reads this field when a day is set, so if another picker is opened first,
        // this dialog reports to the newer listener.
        this.listener = dateSelectListener;
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // monthStr holds a 1-based month, like the formatted preset, so 1 is subtracted when the
        // dialog is built.
        String yearStr = "" + year, monthStr = "" + (month + 1), dayStr = "" + day;
        try {
            Date date = isoDateFormat.parse(presetDate);
            yearStr = yearFormat.format(date);
            monthStr = monthFormat.format(date);
            dayStr = dayFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Day 5 with month index 2 builds 5-3-<year>, which the two formatters turn into
                // <year>-03-05 with zero padding.
                String date = "" + day + "-" + (month + 1) + "-" + year;
                try {
                    Date parsedDate = dayMonthYearFormat.parse(date);
                    date = isoDateFormat.format(parsedDate);
                    listener.onDateSelected(date);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        }, Integer.parseInt(yearStr), Integer.parseInt(monthStr) - 1, Integer.parseInt(dayStr));

        // Days after today cannot be picked.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        // Assign dialog buttons
        dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "Ok",
                dialog);

        // The dialog itself handles the positive button and delivers the date to onDateSet; the
        // null negative listener only closes the dialog.
        dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "Cancel",
                (DialogInterface.OnClickListener) null);

        dialog.show();

    }

    /**
     * presetDate should parse as yyyy-MM-dd, or the picker opens on today. Selection is limited
     * to the months before offerStartDate.
     */
    public void showDateRangePicker(DateSelectListener dateSelectListener, String presetDate, String offerStartDate) {
        this.listener = dateSelectListener;
        final Calendar calendar = Calendar.getInstance(Locale.US);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        String yearStr = "" + year, monthStr = "" + (month + 1), dayStr = "" + day;
        try {
            Date date = isoDateFormat.parse(presetDate);
            yearStr = yearFormat.format(date);
            monthStr = monthFormat.format(date);
            dayStr = dayFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                String date = "" + day + "-" + (month + 1) + "-" + year;
                try {
                    Date parsedDate = dayMonthYearFormat.parse(date);
                    date = isoDateFormat.format(parsedDate);
                    listener.onDateSelected(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        }, Integer.parseInt(yearStr), Integer.parseInt(monthStr) - 1, Integer.parseInt(dayStr));

        // The maximum is the day before offerStartDate, because a day of 0 rolls back to the
        // previous month's last day. The minimum is the same day three months before the start.
        // For a start of month 02, day 01, the maximum is the last day of January, and month index
        // -2 rolls the minimum to October of the previous year. If offerStartDate does not parse,
        // neither bound is set.
        try {
            Date startDate = isoDateFormat.parse(offerStartDate);


            String startYear = yearFormat.format(startDate);
            String startMonth = monthFormat.format(startDate);
            String startDay = dayFormat.format(startDate);

            Calendar startCalendar = Calendar.getInstance(Locale.US);
            startCalendar.set(Integer.parseInt(startYear), (Integer.parseInt(startMonth) - 1), Integer.parseInt(startDay) - 1);

            Calendar monthCalendar = Calendar.getInstance(Locale.US);
            monthCalendar.set(Integer.parseInt(startYear), Integer.parseInt(startMonth) - 4, Integer.parseInt(startDay));

            dialog.getDatePicker().setMinDate(monthCalendar.getTimeInMillis());
            dialog.getDatePicker().setMaxDate(startCalendar.getTimeInMillis());

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Assign dialog buttons
        dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "Ok",
                dialog);

        dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "Cancel",
                (DialogInterface.OnClickListener) null);

        dialog.show();

    }

}
