package com.veldeno.listener;

/**
 * The date picked in DatePickerHelper, as yyyy-MM-dd.
 */
public interface DateSelectListener {
    void onDateSelected(String date);
}
