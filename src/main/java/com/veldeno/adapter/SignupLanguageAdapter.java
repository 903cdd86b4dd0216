/*
 * Supplies language names from a string array to a spinner-style list. Each entry uses the same
 * inflated row layout whether it is the closed view or a dropdown item, with the name set into
 * tvLanguage.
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

public class SignupLanguageAdapter extends ArrayAdapter {

    private String[] languages;
    private final LayoutInflater inflater;

    public SignupLanguageAdapter(Activity context, int resource, String[] languages) {
        super(context, resource, languages);
        this.languages=languages;
        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Inflates a new row on every call and ignores convertView. The position must be a valid index
     * into languages, or the array access throws.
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
