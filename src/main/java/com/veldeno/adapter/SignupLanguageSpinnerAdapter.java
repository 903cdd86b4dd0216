/*
 * Supplies language names from a string array to a spinner. getView and getDropDownView both
 * return a freshly inflated signup-screen row with the name placed in tvLanguage, so the closed
 * and open views look alike.
 */
package com.veldeno.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldeno.R;

public class SignupLanguageSpinnerAdapter extends ArrayAdapter {

    private String[] languages;
    private final LayoutInflater inflater;

    public SignupLanguageSpinnerAdapter(Activity context, int resource, String[] languages) {
        super(context, resource, languages);
        this.languages=languages;
        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Each call inflates a new row and ignores convertView. The position must be below
     * languages.length, or the array access throws.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        final View row= inflater.inflate(R.layout.adapter_language_signup_screen, parent, false);
        TextView tvLanguage=row.findViewById(R.id.tvLanguage);
        tvLanguage.setText(languages[position]);
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
}
